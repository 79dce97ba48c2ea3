/*
 * Defines a GraphQL query that sends two optional floating-point variables, x0 and y0, and reads
 * back a nullable list of locations, each with an address, coordinates and a list of community
 * centers. Callers create it through Builder or the public constructor, and the two inputs are
 * kept in Variables, which both exposes a value map and writes the defined inputs into the
 * request. Responses go through the library's response parser, which calls Data.Mapper; that
 * mapper hands each list item to Location.Mapper, which in turn hands each nested item to
 * CommunityCenter.Mapper, so every level becomes an immutable value object. Each value class can
 * also write itself back out through its marshaller, using its own $responseFields array in the
 * same index order its mapper reads.
 */
package unnamed;

import com.apollographql.apollo.api.Input;
import com.apollographql.apollo.api.Operation;
import com.apollographql.apollo.api.OperationName;
import com.apollographql.apollo.api.Query;
import com.apollographql.apollo.api.Response;
import com.apollographql.apollo.api.ResponseField;
import com.apollographql.apollo.api.ScalarTypeAdapters;
import com.apollographql.apollo.api.internal.InputFieldMarshaller;
import com.apollographql.apollo.api.internal.InputFieldWriter;
import com.apollographql.apollo.api.internal.OperationRequestBodyComposer;
import com.apollographql.apollo.api.internal.QueryDocumentMinifier;
import com.apollographql.apollo.api.internal.ResponseFieldMapper;
import com.apollographql.apollo.api.internal.ResponseFieldMarshaller;
import com.apollographql.apollo.api.internal.ResponseReader;
import com.apollographql.apollo.api.internal.ResponseWriter;
import com.apollographql.apollo.api.internal.SimpleOperationResponseParser;
import com.apollographql.apollo.api.internal.UnmodifiableMapBuilder;
import com.apollographql.apollo.api.internal.Utils;

import java.io.IOException;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import okio.Buffer;
import okio.BufferedSource;
import okio.ByteString;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class CommunityCentersInLocationQuery implements Query<CommunityCentersInLocationQuery.Data, CommunityCentersInLocationQuery.Data, CommunityCentersInLocationQuery.Variables> {
  /**
   * Hex id returned by operationId(); the request composer can use it to name this operation in
   * place of, or together with, the full document text.
   */
  public static final String OPERATION_ID = "ab9802c95c6397350110ef6a060f6ed4c20bba9ce352feb7fd6677d2d69e6fe2";

  /**
   * Minified once at class load, so queryDocument() and every composed request body share one
   * compact string; the fields selected here must line up with the $responseFields arrays below,
   * because the mappers read responses through those descriptors.
   */
  public static final String QUERY_DOCUMENT = QueryDocumentMinifier.minify(
        "query CommunityCentersInLocation($x0:Float, $y0:Float) {\n"
        + "  locations(x0: $x0, y0: $y0) {\n"
        + "    __typename\n"
        + "    address\n"
        + "    latitude\n"
        + "    longitude\n"
        + "    communityCenters {\n"
        + "      __typename\n"
        + "      id\n"
        + "      title\n"
        + "      category\n"
        + "      about\n"
        + "      rabbi\n"
        + "      secretary\n"
        + "      operativeDirector\n"
        + "      leader\n"
        + "      president\n"
        + "      director\n"
        + "      phoneNumbers\n"
        + "      hotLine\n"
        + "      web\n"
        + "      email\n"
        + "      locations\n"
        + "    }\n"
        + "  }\n"
        + "}"
    );

  /**
   * One anonymous instance shared by every query object, returned from name().
   */
  public static final OperationName OPERATION_NAME = new OperationName() {
    @Override
    public String name() {
      return "CommunityCentersInLocation";
    }
  };

  private final CommunityCentersInLocationQuery.Variables variables;

  /**
   * Both inputs must be non-null Input wrappers; an unset variable is passed as Input.absent(),
   * and passing a plain null instead makes checkNotNull throw NullPointerException with the given
   * message.
   */
  public CommunityCentersInLocationQuery(@NotNull Input<Double> x0, @NotNull Input<Double> y0) {
    Utils.checkNotNull(x0, "x0 == null");
    Utils.checkNotNull(y0, "y0 == null");
    // Variables are built once here, so the query object never changes after construction.
    variables = new CommunityCentersInLocationQuery.Variables(x0, y0);
  }

  @Override
  public String queryDocument() {
    return QUERY_DOCUMENT;
  }

  @Override
  public CommunityCentersInLocationQuery.Variables variables() {
    return variables;
  }

  @Override
  public ResponseFieldMapper<CommunityCentersInLocationQuery.Data> responseFieldMapper() {
    // A fresh Data.Mapper on each call; each one carries its own nested Location.Mapper.
    return new CommunityCentersInLocationQuery.Data.Mapper();
  }

  /**
   * The builder starts with both variables absent, so build() with no setter calls gives a query
   * whose variable map is empty.
   */
  @NotNull
  public static Builder builder() {
    return new Builder();
  }

  @Override
  public OperationName name() {
    return OPERATION_NAME;
  }

  @Override
  public Response<CommunityCentersInLocationQuery.Data> parse(@NotNull BufferedSource source,
      @NotNull ScalarTypeAdapters scalarTypeAdapters) throws IOException {
    // Every parse overload ends here; the library parser reads the JSON body and uses
    // responseFieldMapper() to turn the data section into a Data object.
    return SimpleOperationResponseParser.parse(source, this, scalarTypeAdapters);
  }

  @Override
  public Response<CommunityCentersInLocationQuery.Data> parse(@NotNull ByteString byteString,
      @NotNull ScalarTypeAdapters scalarTypeAdapters) throws IOException {
    // Copies the bytes into an okio Buffer so they can be read through the BufferedSource
    // overload.
    return parse(new Buffer().write(byteString), scalarTypeAdapters);
  }

  @Override
  public Response<CommunityCentersInLocationQuery.Data> parse(@NotNull BufferedSource source) throws
       IOException {
    // The default adapters are enough here, since none of the response fields is declared as a
    // custom scalar type.
    return parse(source, ScalarTypeAdapters.DEFAULT);
  }

  @Override
  public Response<CommunityCentersInLocationQuery.Data> parse(@NotNull ByteString byteString) throws
       IOException {
    return parse(byteString, ScalarTypeAdapters.DEFAULT);
  }

  @Override
  public ByteString composeRequestBody(@NotNull ScalarTypeAdapters scalarTypeAdapters) {
    // The false and true flags mean no automatic persisted query and the full document text placed
    // in the body; the no-argument overload below sends the same with default adapters.
    return OperationRequestBodyComposer.compose(this, false, true, scalarTypeAdapters);
  }

  @Override
  public ByteString composeRequestBody() {
    return OperationRequestBodyComposer.compose(this, false, true, ScalarTypeAdapters.DEFAULT);
  }

  @Override
  public ByteString composeRequestBody(boolean autoPersistQueries, boolean withQueryDocument,
      @NotNull ScalarTypeAdapters scalarTypeAdapters) {
    return OperationRequestBodyComposer.compose(this, autoPersistQueries, withQueryDocument,
        scalarTypeAdapters);
  }

  @Override
  public String operationId() {
    return OPERATION_ID;
  }

  @Override
  public CommunityCentersInLocationQuery.Data wrapData(CommunityCentersInLocationQuery.Data data) {
    // Data is both the parsed data type and the wrapped type, so it is returned unchanged.
    return data;
  }

  /**
   * Immutable holder of the two inputs; both valueMap and marshaller skip any input whose defined
   * flag is false, so an absent variable never reaches the request, while a defined input is
   * always included even when its value is null.
   */
  public static final class Variables extends Operation.Variables {
    private final Input<Double> x0;

    private final Input<Double> y0;

    /**
     * Filled only in the constructor, in x0 then y0 order, which the LinkedHashMap keeps;
     * transient so it is left out of Java serialization.
     */
    private final transient Map<String, Object> valueMap = new LinkedHashMap<>();

    Variables(Input<Double> x0, Input<Double> y0) {
      this.x0 = x0;
      this.y0 = y0;
      // Example: x0 = Input.fromNullable(1.5) and y0 = Input.absent() give a map holding just x0
      // with value 1.5, and the marshaller writes only x0.
      if (x0.defined) {
        this.valueMap.put("x0", x0.value);
      }
      if (y0.defined) {
        this.valueMap.put("y0", y0.value);
      }
    }

    public Input<Double> x0() {
      return x0;
    }

    public Input<Double> y0() {
      return y0;
    }

    @NotNull
    @Override
    public Map<String, Object> valueMap() {
      // Read-only view, so callers can't change which variables are sent.
      return Collections.unmodifiableMap(valueMap);
    }

    @NotNull
    @Override
    public InputFieldMarshaller marshaller() {
      return new InputFieldMarshaller() {
        @Override
        public void marshal(InputFieldWriter writer) throws IOException {
          if (x0.defined) {
            // A defined input whose value is null is still handed to the writer, with a null
            // value.
            writer.writeDouble("x0", (Double) x0.value);
          }
          if (y0.defined) {
            writer.writeDouble("y0", (Double) y0.value);
          }
        }
      };
    }
  }

  /**
   * Mutable and meant for one caller at a time; each setter replaces the earlier input for its
   * variable and returns this for chaining.
   */
  public static final class Builder {
    private Input<Double> x0 = Input.absent();

    private Input<Double> y0 = Input.absent();

    Builder() {
    }

    public CommunityCentersInLocationQuery.Builder x0(@Nullable Double x0) {
      // Input.fromNullable marks the input defined even for null, so x0(null) sends an explicit
      // null for x0 instead of leaving it out.
      this.x0 = Input.fromNullable(x0);
      return this;
    }

    public CommunityCentersInLocationQuery.Builder y0(@Nullable Double y0) {
      this.y0 = Input.fromNullable(y0);
      return this;
    }

    /**
     * Takes a ready-made Input, which is how a variable can be reset to Input.absent(); a null
     * wrapper throws NullPointerException at once rather than at build().
     */
    public CommunityCentersInLocationQuery.Builder x0Input(@NotNull Input<Double> x0) {
      this.x0 = Utils.checkNotNull(x0, "x0 == null");
      return this;
    }

    public CommunityCentersInLocationQuery.Builder y0Input(@NotNull Input<Double> y0) {
      this.y0 = Utils.checkNotNull(y0, "y0 == null");
      return this;
    }

    public CommunityCentersInLocationQuery build() {
      // Both fields are never null here, since they start as absent and the Input setters reject
      // null wrappers.
      return new CommunityCentersInLocationQuery(x0, y0);
    }
  }

  public static class Data implements Operation.Data {
    /**
     * One descriptor for the top-level locations list; its argument map binds the x0 and y0
     * arguments to the query variables of the same names, and the true flag marks the list
     * optional, so it may come back null.
     */
    static final ResponseField[] $responseFields = {
      ResponseField.forList("locations", "locations", new UnmodifiableMapBuilder<String, Object>(2)
        .put("x0", new UnmodifiableMapBuilder<String, Object>(2)
          .put("kind", "Variable")
          .put("variableName", "x0")
        .build())
        .put("y0", new UnmodifiableMapBuilder<String, Object>(2)
          .put("kind", "Variable")
          .put("variableName", "y0")
        .build())
      .build(), true, Collections.<ResponseField.Condition>emptyList())
    };

    /**
     * Null when the response holds no list; elements are built by Location.Mapper.
     */
    final @Nullable List<Location> locations;

    /**
     * Caches for toString and hashCode filled on first use; volatile so a value stored by one
     * thread is seen by others, while two threads racing may each compute it before it is stored.
     */
    private transient volatile String $toString;

    private transient volatile int $hashCode;

    private transient volatile boolean $hashCodeMemoized;

    public Data(@Nullable List<Location> locations) {
      this.locations = locations;
    }

    public @Nullable List<Location> locations() {
      return this.locations;
    }

    public ResponseFieldMarshaller marshaller() {
      return new ResponseFieldMarshaller() {
        @Override
        public void marshal(ResponseWriter writer) {
          // Writes the list under $responseFields[0]; the callback casts the raw list back to
          // Location and lets each element marshal itself as a nested object.
          writer.writeList($responseFields[0], locations, new ResponseWriter.ListWriter() {
            @Override
            public void write(List value, ResponseWriter.ListItemWriter listItemWriter) {
              for (Location $item : (List<Location>) value) {
                listItemWriter.writeObject($item.marshaller());
              }
            }
          });
        }
      };
    }

    @Override
    public String toString() {
      // Built on the first call and returned as is afterwards.
      if ($toString == null) {
        $toString = "Data{"
          + "locations=" + locations
          + "}";
      }
      return $toString;
    }

    @Override
    public boolean equals(Object o) {
      if (o == this) {
        return true;
      }
      if (o instanceof CommunityCentersInLocationQuery.Data) {
        CommunityCentersInLocationQuery.Data that = (CommunityCentersInLocationQuery.Data) o;
        // Two Data objects are equal when both lists are null or the lists are equal element by
        // element, which relies on Location.equals.
        return ((this.locations == null) ? (that.locations == null) : this.locations.equals(that.locations));
      }
      return false;
    }

    @Override
    public int hashCode() {
      // Example: with locations null, h becomes 1 * 1000003 = 1000003, XOR 0 leaves 1000003, and
      // that value is cached together with the memo flag.
      if (!$hashCodeMemoized) {
        int h = 1;
        h *= 1000003;
        h ^= (locations == null) ? 0 : locations.hashCode();
        $hashCode = h;
        $hashCodeMemoized = true;
      }
      return $hashCode;
    }

    public static final class Mapper implements ResponseFieldMapper<CommunityCentersInLocationQuery.Data> {
      /**
       * Created once per Data.Mapper and reused for every item in the list.
       */
      final Location.Mapper locationFieldMapper = new Location.Mapper();

      @Override
      public CommunityCentersInLocationQuery.Data map(ResponseReader reader) {
        // Reads the list through the same descriptor the marshaller writes with; each item is read
        // as a nested object and mapped by the shared locationFieldMapper.
        final List<Location> locations = reader.readList($responseFields[0], new ResponseReader.ListReader<Location>() {
          @Override
          public Location read(ResponseReader.ListItemReader listItemReader) {
            return listItemReader.readObject(new ResponseReader.ObjectReader<Location>() {
              @Override
              public Location read(ResponseReader reader) {
                return locationFieldMapper.map(reader);
              }
            });
          }
        });
        return new CommunityCentersInLocationQuery.Data(locations);
      }
    }
  }

  public static class Location {
    /**
     * Positions are shared by marshaller and Mapper: 0 __typename, 1 address, 2 latitude, 3
     * longitude, 4 communityCenters; all five are declared non-optional.
     */
    static final ResponseField[] $responseFields = {
      ResponseField.forString("__typename", "__typename", null, false, Collections.<ResponseField.Condition>emptyList()),
      ResponseField.forString("address", "address", null, false, Collections.<ResponseField.Condition>emptyList()),
      ResponseField.forDouble("latitude", "latitude", null, false, Collections.<ResponseField.Condition>emptyList()),
      ResponseField.forDouble("longitude", "longitude", null, false, Collections.<ResponseField.Condition>emptyList()),
      ResponseField.forList("communityCenters", "communityCenters", null, false, Collections.<ResponseField.Condition>emptyList())
    };

    final @NotNull String __typename;

    final @NotNull String address;

    final double latitude;

    final double longitude;

    final @NotNull List<CommunityCenter> communityCenters;

    private transient volatile String $toString;

    private transient volatile int $hashCode;

    private transient volatile boolean $hashCodeMemoized;

    /**
     * The two strings and the list are null-checked and throw NullPointerException naming the
     * field; the coordinates are primitives and can't be null.
     */
    public Location(@NotNull String __typename, @NotNull String address, double latitude,
        double longitude, @NotNull List<CommunityCenter> communityCenters) {
      this.__typename = Utils.checkNotNull(__typename, "__typename == null");
      this.address = Utils.checkNotNull(address, "address == null");
      this.latitude = latitude;
      this.longitude = longitude;
      this.communityCenters = Utils.checkNotNull(communityCenters, "communityCenters == null");
    }

    public @NotNull String __typename() {
      return this.__typename;
    }

    public @NotNull String address() {
      return this.address;
    }

    public double latitude() {
      return this.latitude;
    }

    public double longitude() {
      return this.longitude;
    }

    public @NotNull List<CommunityCenter> communityCenters() {
      return this.communityCenters;
    }

    public ResponseFieldMarshaller marshaller() {
      return new ResponseFieldMarshaller() {
        @Override
        public void marshal(ResponseWriter writer) {
          writer.writeString($responseFields[0], __typename);
          writer.writeString($responseFields[1], address);
          writer.writeDouble($responseFields[2], latitude);
          writer.writeDouble($responseFields[3], longitude);
          // Each community center writes itself as a nested object inside the list, using its own
          // marshaller.
          writer.writeList($responseFields[4], communityCenters, new ResponseWriter.ListWriter() {
            @Override
            public void write(List value, ResponseWriter.ListItemWriter listItemWriter) {
              for (CommunityCenter $item : (List<CommunityCenter>) value) {
                listItemWriter.writeObject($item.marshaller());
              }
            }
          });
        }
      };
    }

    @Override
    public String toString() {
      if ($toString == null) {
        $toString = "Location{"
          + "__typename=" + __typename + ", "
          + "address=" + address + ", "
          + "latitude=" + latitude + ", "
          + "longitude=" + longitude + ", "
          + "communityCenters=" + communityCenters
          + "}";
      }
      return $toString;
    }

    @Override
    public boolean equals(Object o) {
      if (o == this) {
        return true;
      }
      if (o instanceof Location) {
        Location that = (Location) o;
        // Doubles are compared through doubleToLongBits, so NaN equals NaN but 0.0 and -0.0
        // differ, which keeps equals in step with Double.hashCode used below.
        return (this.__typename.equals(that.__typename))
         && (this.address.equals(that.address))
         && (Double.doubleToLongBits(this.latitude) == Double.doubleToLongBits(that.latitude))
         && (Double.doubleToLongBits(this.longitude) == Double.doubleToLongBits(that.longitude))
         && (this.communityCenters.equals(that.communityCenters));
      }
      return false;
    }

    @Override
    public int hashCode() {
      if (!$hashCodeMemoized) {
        int h = 1;
        // Each step multiplies by 1000003 and XORs in the next field's hash, in field order, with
        // int overflow simply wrapping; for example the first two steps give 1000003 ^
        // __typename.hashCode().
        h *= 1000003;
        h ^= __typename.hashCode();
        h *= 1000003;
        h ^= address.hashCode();
        h *= 1000003;
        h ^= Double.valueOf(latitude).hashCode();
        h *= 1000003;
        h ^= Double.valueOf(longitude).hashCode();
        h *= 1000003;
        h ^= communityCenters.hashCode();
        $hashCode = h;
        $hashCodeMemoized = true;
      }
      return $hashCode;
    }

    public static final class Mapper implements ResponseFieldMapper<Location> {
      final CommunityCenter.Mapper communityCenterFieldMapper = new CommunityCenter.Mapper();

      @Override
      public Location map(ResponseReader reader) {
        final String __typename = reader.readString($responseFields[0]);
        final String address = reader.readString($responseFields[1]);
        // readDouble gives a boxed Double, so a null for either coordinate throws
        // NullPointerException on unboxing, before the constructor is reached.
        final double latitude = reader.readDouble($responseFields[2]);
        final double longitude = reader.readDouble($responseFields[3]);
        // Each list item is read as a nested object and passed to the shared
        // communityCenterFieldMapper.
        final List<CommunityCenter> communityCenters = reader.readList($responseFields[4], new ResponseReader.ListReader<CommunityCenter>() {
          @Override
          public CommunityCenter read(ResponseReader.ListItemReader listItemReader) {
            return listItemReader.readObject(new ResponseReader.ObjectReader<CommunityCenter>() {
              @Override
              public CommunityCenter read(ResponseReader reader) {
                return communityCenterFieldMapper.map(reader);
              }
            });
          }
        });
        // The constructor then rejects a null __typename, address or communityCenters.
        return new Location(__typename, address, latitude, longitude, communityCenters);
      }
    }
  }

  public static class CommunityCenter {
    /**
     * Positions 0 to 3 (__typename, id, title, category) are required; positions 4 to 15 are
     * optional and may be null. Marshaller and Mapper both index into this array, so a new field
     * has to take the same slot in both.
     */
    static final ResponseField[] $responseFields = {
      ResponseField.forString("__typename", "__typename", null, false, Collections.<ResponseField.Condition>emptyList()),
      ResponseField.forInt("id", "id", null, false, Collections.<ResponseField.Condition>emptyList()),
      ResponseField.forString("title", "title", null, false, Collections.<ResponseField.Condition>emptyList()),
      ResponseField.forString("category", "category", null, false, Collections.<ResponseField.Condition>emptyList()),
      ResponseField.forString("about", "about", null, true, Collections.<ResponseField.Condition>emptyList()),
      ResponseField.forString("rabbi", "rabbi", null, true, Collections.<ResponseField.Condition>emptyList()),
      ResponseField.forString("secretary", "secretary", null, true, Collections.<ResponseField.Condition>emptyList()),
      ResponseField.forString("operativeDirector", "operativeDirector", null, true, Collections.<ResponseField.Condition>emptyList()),
      ResponseField.forString("leader", "leader", null, true, Collections.<ResponseField.Condition>emptyList()),
      ResponseField.forString("president", "president", null, true, Collections.<ResponseField.Condition>emptyList()),
      ResponseField.forString("director", "director", null, true, Collections.<ResponseField.Condition>emptyList()),
      ResponseField.forList("phoneNumbers", "phoneNumbers", null, true, Collections.<ResponseField.Condition>emptyList()),
      ResponseField.forString("hotLine", "hotLine", null, true, Collections.<ResponseField.Condition>emptyList()),
      ResponseField.forString("web", "web", null, true, Collections.<ResponseField.Condition>emptyList()),
      ResponseField.forString("email", "email", null, true, Collections.<ResponseField.Condition>emptyList()),
      ResponseField.forString("locations", "locations", null, true, Collections.<ResponseField.Condition>emptyList())
    };

    final @NotNull String __typename;

    /**
     * Primitive int; readInt gives a boxed value, so a null id fails on unboxing in Mapper.
     */
    final int id;

    final @NotNull String title;

    final @NotNull String category;

    final @Nullable String about;

    final @Nullable String rabbi;

    final @Nullable String secretary;

    final @Nullable String operativeDirector;

    final @Nullable String leader;

    final @Nullable String president;

    final @Nullable String director;

    /**
     * A list of plain strings rather than nested objects; the list itself may be null.
     */
    final @Nullable List<String> phoneNumbers;

    final @Nullable String hotLine;

    final @Nullable String web;

    final @Nullable String email;

    /**
     * A single nullable string read with readString, not a list like Data.locations.
     */
    final @Nullable String locations;

    private transient volatile String $toString;

    private transient volatile int $hashCode;

    private transient volatile boolean $hashCodeMemoized;

    /**
     * Only __typename, title and category are null-checked; every other reference is stored as
     * given, null included.
     */
    public CommunityCenter(@NotNull String __typename, int id, @NotNull String title,
        @NotNull String category, @Nullable String about, @Nullable String rabbi,
        @Nullable String secretary, @Nullable String operativeDirector, @Nullable String leader,
        @Nullable String president, @Nullable String director, @Nullable List<String> phoneNumbers,
        @Nullable String hotLine, @Nullable String web, @Nullable String email,
        @Nullable String locations) {
      this.__typename = Utils.checkNotNull(__typename, "__typename == null");
      this.id = id;
      this.title = Utils.checkNotNull(title, "title == null");
      this.category = Utils.checkNotNull(category, "category == null");
      this.about = about;
      this.rabbi = rabbi;
      this.secretary = secretary;
      this.operativeDirector = operativeDirector;
      this.leader = leader;
      this.president = president;
      this.director = director;
      this.phoneNumbers = phoneNumbers;
      this.hotLine = hotLine;
      this.web = web;
      this.email = email;
      this.locations = locations;
    }

    public @NotNull String __typename() {
      return this.__typename;
    }

    public int id() {
      return this.id;
    }

    public @NotNull String title() {
      return this.title;
    }

    public @NotNull String category() {
      return this.category;
    }

    public @Nullable String about() {
      return this.about;
    }

    public @Nullable String rabbi() {
      return this.rabbi;
    }

    public @Nullable String secretary() {
      return this.secretary;
    }

    public @Nullable String operativeDirector() {
      return this.operativeDirector;
    }

    public @Nullable String leader() {
      return this.leader;
    }

    public @Nullable String president() {
      return this.president;
    }

    public @Nullable String director() {
      return this.director;
    }

    public @Nullable List<String> phoneNumbers() {
      return this.phoneNumbers;
    }

    public @Nullable String hotLine() {
      return this.hotLine;
    }

    public @Nullable String web() {
      return this.web;
    }

    public @Nullable String email() {
      return this.email;
    }

    public @Nullable String locations() {
      return this.locations;
    }

    public ResponseFieldMarshaller marshaller() {
      return new ResponseFieldMarshaller() {
        @Override
        public void marshal(ResponseWriter writer) {
          writer.writeString($responseFields[0], __typename);
          writer.writeInt($responseFields[1], id);
          writer.writeString($responseFields[2], title);
          writer.writeString($responseFields[3], category);
          writer.writeString($responseFields[4], about);
          writer.writeString($responseFields[5], rabbi);
          writer.writeString($responseFields[6], secretary);
          writer.writeString($responseFields[7], operativeDirector);
          writer.writeString($responseFields[8], leader);
          writer.writeString($responseFields[9], president);
          writer.writeString($responseFields[10], director);
          // Items are written as plain strings, not as nested objects.
          writer.writeList($responseFields[11], phoneNumbers, new ResponseWriter.ListWriter() {
            @Override
            public void write(List value, ResponseWriter.ListItemWriter listItemWriter) {
              for (String $item : (List<String>) value) {
                listItemWriter.writeString($item);
              }
            }
          });
          writer.writeString($responseFields[12], hotLine);
          writer.writeString($responseFields[13], web);
          writer.writeString($responseFields[14], email);
          writer.writeString($responseFields[15], locations);
        }
      };
    }

    @Override
    public String toString() {
      if ($toString == null) {
        $toString = "CommunityCenter{"
          + "__typename=" + __typename + ", "
          + "id=" + id + ", "
          + "title=" + title + ", "
          + "category=" + category + ", "
          + "about=" + about + ", "
          + "rabbi=" + rabbi + ", "
          + "secretary=" + secretary + ", "
          + "operativeDirector=" + operativeDirector + ", "
          + "leader=" + leader + ", "
          + "president=" + president + ", "
          + "director=" + director + ", "
          + "phoneNumbers=" + phoneNumbers + ", "
          + "hotLine=" + hotLine + ", "
          + "web=" + web + ", "
          + "email=" + email + ", "
          + "locations=" + locations
          + "}";
      }
      return $toString;
    }

    @Override
    public boolean equals(Object o) {
      if (o == this) {
        return true;
      }
      if (o instanceof CommunityCenter) {
        CommunityCenter that = (CommunityCenter) o;
        // Required fields call equals directly since they can't be null; each optional field
        // counts as equal when both sides are null or both hold equal values.
        return (this.__typename.equals(that.__typename))
         && (this.id == that.id)
         && (this.title.equals(that.title))
         && (this.category.equals(that.category))
         && ((this.about == null) ? (that.about == null) : this.about.equals(that.about))
         && ((this.rabbi == null) ? (that.rabbi == null) : this.rabbi.equals(that.rabbi))
         && ((this.secretary == null) ? (that.secretary == null) : this.secretary.equals(that.secretary))
         && ((this.operativeDirector == null) ? (that.operativeDirector == null) : this.operativeDirector.equals(that.operativeDirector))
         && ((this.leader == null) ? (that.leader == null) : this.leader.equals(that.leader))
         && ((this.president == null) ? (that.president == null) : this.president.equals(that.president))
         && ((this.director == null) ? (that.director == null) : this.director.equals(that.director))
         && ((this.phoneNumbers == null) ? (that.phoneNumbers == null) : this.phoneNumbers.equals(that.phoneNumbers))
         && ((this.hotLine == null) ? (that.hotLine == null) : this.hotLine.equals(that.hotLine))
         && ((this.web == null) ? (that.web == null) : this.web.equals(that.web))
         && ((this.email == null) ? (that.email == null) : this.email.equals(that.email))
         && ((this.locations == null) ? (that.locations == null) : this.locations.equals(that.locations));
      }
      return false;
    }

    @Override
    public int hashCode() {
      if (!$hashCodeMemoized) {
        int h = 1;
        h *= 1000003;
        h ^= __typename.hashCode();
        h *= 1000003;
        // id goes in as its own int value, with no hashCode call.
        h ^= id;
        h *= 1000003;
        h ^= title.hashCode();
        h *= 1000003;
        h ^= category.hashCode();
        h *= 1000003;
        // A null optional field adds 0, the same rule Data uses for its list.
        h ^= (about == null) ? 0 : about.hashCode();
        h *= 1000003;
        h ^= (rabbi == null) ? 0 : rabbi.hashCode();
        h *= 1000003;
        h ^= (secretary == null) ? 0 : secretary.hashCode();
        h *= 1000003;
        h ^= (operativeDirector == null) ? 0 : operativeDirector.hashCode();
        h *= 1000003;
        h ^= (leader == null) ? 0 : leader.hashCode();
        h *= 1000003;
        h ^= (president == null) ? 0 : president.hashCode();
        h *= 1000003;
        h ^= (director == null) ? 0 : director.hashCode();
        h *= 1000003;
        h ^= (phoneNumbers == null) ? 0 : phoneNumbers.hashCode();
        h *= 1000003;
        h ^= (hotLine == null) ? 0 : hotLine.hashCode();
        h *= 1000003;
        h ^= (web == null) ? 0 : web.hashCode();
        h *= 1000003;
        h ^= (email == null) ? 0 : email.hashCode();
        h *= 1000003;
        h ^= (locations == null) ? 0 : locations.hashCode();
        $hashCode = h;
        $hashCodeMemoized = true;
      }
      return $hashCode;
    }

    public static final class Mapper implements ResponseFieldMapper<CommunityCenter> {
      @Override
      public CommunityCenter map(ResponseReader reader) {
        final String __typename = reader.readString($responseFields[0]);
        // Values are read in descriptor order and passed to the constructor by position; since
        // most of them are Strings, a swapped argument would still compile, so the order must
        // match the constructor exactly.
        final int id = reader.readInt($responseFields[1]);
        final String title = reader.readString($responseFields[2]);
        final String category = reader.readString($responseFields[3]);
        final String about = reader.readString($responseFields[4]);
        final String rabbi = reader.readString($responseFields[5]);
        final String secretary = reader.readString($responseFields[6]);
        final String operativeDirector = reader.readString($responseFields[7]);
        final String leader = reader.readString($responseFields[8]);
        final String president = reader.readString($responseFields[9]);
        final String director = reader.readString($responseFields[10]);
        // Each phoneNumbers item is read as a single string.
        final List<String> phoneNumbers = reader.readList($responseFields[11], new ResponseReader.ListReader<String>() {
          @Override
          public String read(ResponseReader.ListItemReader listItemReader) {
            return listItemReader.readString();
          }
        });
        final String hotLine = reader.readString($responseFields[12]);
        final String web = reader.readString($responseFields[13]);
        final String email = reader.readString($responseFields[14]);
        final String locations = reader.readString($responseFields[15]);
        // The constructor then throws NullPointerException if __typename, title or category came
        // back null.
        return new CommunityCenter(__typename, id, title, category, about, rabbi, secretary, operativeDirector, leader, president, director, phoneNumbers, hotLine, web, email, locations);
      }
    }
  }
}
