/*
 * Defines a GraphQL query that fetches a page of news items, each with a thumbnail fragment, and
 * maps the JSON response into immutable value objects. A caller builds an instance through Builder
 * or the constructor, which wraps the five optional inputs into Variables. Apollo then sends the
 * request body composed from the query document, the operation id and the marshalled variables. It
 * parses the reply through Data.Mapper, which hands each list element to New.Mapper and then to
 * New.Fragments.Mapper. The marshallers walk the same objects back into response fields in the
 * same order.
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

import fragment.Thumbnail;

import java.io.IOException;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import okio.Buffer;
import okio.BufferedSource;
import okio.ByteString;

import type.CustomType;

public final class NextNewsQuery implements Query<NextNewsQuery.Data, NextNewsQuery.Data, NextNewsQuery.Variables> {
  /**
   * Identifier of this operation, returned by operationId() and available to the request body
   * composer alongside or instead of the full document.
   */
  public static final String OPERATION_ID = "d08df1f5eab0b2070ced38bc3c078c8d0b908d045a27f4e1dcfc16cf78d1dfbf";

  /**
   * Minified once when the class loads; tWidth and tHeight are used only inside the thumbnail
   * fragment, while the other three variables feed the news field arguments.
   */
  public static final String QUERY_DOCUMENT = QueryDocumentMinifier.minify(
    "query NextNews($firstCount: Int, $afterId: ID, $offset: Int, $tWidth: Int, $tHeight: Int) {\n"
        + "  news(first: $firstCount, after: $afterId, offset: $offset) {\n"
        + "    __typename\n"
        + "    id\n"
        + "    title\n"
        + "    timestamp\n"
        + "    ...thumbnail\n"
        + "  }\n"
        + "}\n"
        + "fragment thumbnail on NewsType {\n"
        + "  __typename\n"
        + "  media {\n"
        + "    __typename\n"
        + "    options(preferredHeight: $tHeight, preferredWidth: $tWidth) {\n"
        + "      __typename\n"
        + "      url\n"
        + "    }\n"
        + "  }\n"
        + "}"
  );

  public static final OperationName OPERATION_NAME = new OperationName() {
    @Override
    public String name() {
      return "NextNews";
    }
  };

  /**
   * Built once in the constructor and returned unchanged by variables(), so an instance always
   * describes the same request.
   */
  private final NextNewsQuery.Variables variables;

  public NextNewsQuery(final Input<Integer> firstCount, final Input<String> afterId,
      final Input<Integer> offset, final Input<Integer> tWidth, final Input<Integer> tHeight) {
    // Each argument is an Input wrapper, not the value itself; the wrapper must exist, but it may
    // be absent or carry a null value, which is how optional variables are expressed.
    Utils.checkNotNull(firstCount, "firstCount == null");
    Utils.checkNotNull(afterId, "afterId == null");
    Utils.checkNotNull(offset, "offset == null");
    Utils.checkNotNull(tWidth, "tWidth == null");
    Utils.checkNotNull(tHeight, "tHeight == null");
    variables = new NextNewsQuery.Variables(firstCount, afterId, offset, tWidth, tHeight);
  }

  @Override
  public String queryDocument() {
    return QUERY_DOCUMENT;
  }

  @Override
  public NextNewsQuery.Variables variables() {
    return variables;
  }

  @Override
  public ResponseFieldMapper<NextNewsQuery.Data> responseFieldMapper() {
    // A new mapper is returned on each call, so parsing never shares mapper state between
    // responses.
    return new NextNewsQuery.Data.Mapper();
  }

  public static NextNewsQuery.Builder builder() {
    return new NextNewsQuery.Builder();
  }

  @Override
  public OperationName name() {
    return OPERATION_NAME;
  }

  @Override
  public Response<NextNewsQuery.Data> parse(final BufferedSource source,
      final ScalarTypeAdapters scalarTypeAdapters) throws IOException {
    // All four parse overloads end here; the ByteString ones copy the bytes into an okio Buffer
    // first, and the overloads without adapters use ScalarTypeAdapters.DEFAULT.
    return SimpleOperationResponseParser.parse(source, this, scalarTypeAdapters);
  }

  @Override
  public Response<NextNewsQuery.Data> parse(final ByteString byteString,
      final ScalarTypeAdapters scalarTypeAdapters) throws IOException {
    return parse(new Buffer().write(byteString), scalarTypeAdapters);
  }

  @Override
  public Response<NextNewsQuery.Data> parse(final BufferedSource source) throws IOException {
    return parse(source, ScalarTypeAdapters.DEFAULT);
  }

  @Override
  public Response<NextNewsQuery.Data> parse(final ByteString byteString) throws IOException {
    return parse(byteString, ScalarTypeAdapters.DEFAULT);
  }

  @Override
  public ByteString composeRequestBody(final ScalarTypeAdapters scalarTypeAdapters) {
    // Defaults to autoPersistQueries false and withQueryDocument true, so the request carries the
    // full query text instead of relying on a persisted id alone.
    return OperationRequestBodyComposer.compose(this, false, true, scalarTypeAdapters);
  }

  @Override
  public ByteString composeRequestBody() {
    return OperationRequestBodyComposer.compose(this, false, true, ScalarTypeAdapters.DEFAULT);
  }

  @Override
  public ByteString composeRequestBody(final boolean autoPersistQueries,
      final boolean withQueryDocument, final ScalarTypeAdapters scalarTypeAdapters) {
    return OperationRequestBodyComposer.compose(this, autoPersistQueries, withQueryDocument,
        scalarTypeAdapters);
  }

  @Override
  public String operationId() {
    return OPERATION_ID;
  }

  @Override
  public NextNewsQuery.Data wrapData(final NextNewsQuery.Data data) {
    // Data and wrapped data are the same type here, so the parsed object is passed through
    // unchanged.
    return data;
  }

  public static final class Variables extends Operation.Variables {
    /**
     * Keyed by the GraphQL variable names in insertion order: firstCount, afterId, offset, tWidth,
     * tHeight. It is transient, so only the Input fields take part in Java serialization.
     */
    private final transient Map<String, Object> valueMap = new LinkedHashMap<>();

    private final Input<Integer> firstCount;

    private final Input<String> afterId;

    private final Input<Integer> offset;

    private final Input<Integer> tWidth;

    private final Input<Integer> tHeight;

    Variables(final Input<Integer> firstCount, final Input<String> afterId,
        final Input<Integer> offset, final Input<Integer> tWidth, final Input<Integer> tHeight) {
      this.firstCount = firstCount;
      this.afterId = afterId;
      this.offset = offset;
      this.tWidth = tWidth;
      this.tHeight = tHeight;
      // Only defined inputs get an entry, so an unset variable is left out of the map rather than
      // sent as null.
      if (firstCount.defined) {
        this.valueMap.put("firstCount", firstCount.value);
      }
      if (afterId.defined) {
        this.valueMap.put("afterId", afterId.value);
      }
      if (offset.defined) {
        this.valueMap.put("offset", offset.value);
      }
      if (tWidth.defined) {
        this.valueMap.put("tWidth", tWidth.value);
      }
      if (tHeight.defined) {
        this.valueMap.put("tHeight", tHeight.value);
      }
    }

    public Input<Integer> firstCount() {
      return this.firstCount;
    }

    public Input<String> afterId() {
      return this.afterId;
    }

    public Input<Integer> offset() {
      return this.offset;
    }

    public Input<Integer> tWidth() {
      return this.tWidth;
    }

    public Input<Integer> tHeight() {
      return this.tHeight;
    }

    @Override
    public Map<String, Object> valueMap() {
      // Callers get a read-only view; the backing map is filled only by the constructor.
      return Collections.unmodifiableMap(valueMap);
    }

    @Override
    public InputFieldMarshaller marshaller() {
      // Repeats the defined checks from the constructor so that the JSON variables and valueMap
      // always contain the same keys.
      return new InputFieldMarshaller() {
        @Override
        public void marshal(final InputFieldWriter writer) throws IOException {
          if (firstCount.defined) {
            writer.writeInt("firstCount", firstCount.value);
          }
          if (afterId.defined) {
            // afterId is written through the ID custom scalar adapter instead of as a plain
            // string, matching its ID declaration in the query.
            writer.writeCustom("afterId", CustomType.ID, afterId.value != null ? afterId.value : null);
          }
          if (offset.defined) {
            writer.writeInt("offset", offset.value);
          }
          if (tWidth.defined) {
            writer.writeInt("tWidth", tWidth.value);
          }
          if (tHeight.defined) {
            writer.writeInt("tHeight", tHeight.value);
          }
        }
      };
    }
  }

  /**
   * Every variable starts absent, so build() with no setter calls produces a request that has no
   * variables at all.
   */
  public static final class Builder {
    private Input<Integer> firstCount = Input.absent();

    private Input<String> afterId = Input.absent();

    private Input<Integer> offset = Input.absent();

    private Input<Integer> tWidth = Input.absent();

    private Input<Integer> tHeight = Input.absent();

    Builder() {
    }

    public Builder firstCount(final Integer firstCount) {
      // The plain setters wrap the given value with Input.fromNullable, while the matching
      // ...Input setters take a wrapper the caller has already made and reject only a null
      // wrapper.
      this.firstCount = Input.fromNullable(firstCount);
      return this;
    }

    public Builder afterId(final String afterId) {
      this.afterId = Input.fromNullable(afterId);
      return this;
    }

    public Builder offset(final Integer offset) {
      this.offset = Input.fromNullable(offset);
      return this;
    }

    public Builder tWidth(final Integer tWidth) {
      this.tWidth = Input.fromNullable(tWidth);
      return this;
    }

    public Builder tHeight(final Integer tHeight) {
      this.tHeight = Input.fromNullable(tHeight);
      return this;
    }

    public Builder firstCountInput(final Input<Integer> firstCount) {
      this.firstCount = Utils.checkNotNull(firstCount, "firstCount == null");
      return this;
    }

    public Builder afterIdInput(final Input<String> afterId) {
      this.afterId = Utils.checkNotNull(afterId, "afterId == null");
      return this;
    }

    public Builder offsetInput(final Input<Integer> offset) {
      this.offset = Utils.checkNotNull(offset, "offset == null");
      return this;
    }

    public Builder tWidthInput(final Input<Integer> tWidth) {
      this.tWidth = Utils.checkNotNull(tWidth, "tWidth == null");
      return this;
    }

    public Builder tHeightInput(final Input<Integer> tHeight) {
      this.tHeight = Utils.checkNotNull(tHeight, "tHeight == null");
      return this;
    }

    public NextNewsQuery build() {
      // The builder can be called again after build(); each call creates a new query from the
      // current field values.
      return new NextNewsQuery(firstCount, afterId, offset, tWidth, tHeight);
    }
  }

  public static class Data implements Operation.Data {
    /**
     * The arguments of the news field point to the query variables by name. The final true marks
     * the list as nullable in the response.
     */
    static final ResponseField[] $responseFields = {
      ResponseField.forList("news", "news", new UnmodifiableMapBuilder(3)
        .put("first", new UnmodifiableMapBuilder(2)
        .put("kind", "Variable")
      .put("variableName", "firstCount")
      .build())
      .put("after", new UnmodifiableMapBuilder(2)
        .put("kind", "Variable")
      .put("variableName", "afterId")
      .build())
      .put("offset", new UnmodifiableMapBuilder(2)
        .put("kind", "Variable")
      .put("variableName", "offset")
      .build())
      .build(), true, Collections.<ResponseField.Condition>emptyList())
    };

    /**
     * Holds the parsed news items in response order; it may be null because the field is declared
     * nullable.
     */
    final List<New> news;

    /**
     * Holds the cached toString result. A race between threads can only build the same string
     * twice, since all fields are final.
     */
    private transient volatile String $toString;

    private transient volatile int $hashCode;

    private transient volatile boolean $hashCodeMemoized;

    public Data(final List<New> news) {
      this.news = news;
    }

    public List<New> news() {
      return this.news;
    }

    @Override
    public ResponseFieldMarshaller marshaller() {
      return new ResponseFieldMarshaller() {
        @Override
        public void marshal(final ResponseWriter writer) {
          // Each item writes its own fields through its marshaller, so the output follows the same
          // field order that New.Mapper reads.
          writer.writeList($responseFields[0], news, new ResponseWriter.ListWriter() {
            @Override
            public void write(final List items, final ResponseWriter.ListItemWriter listItemWriter) {
              for (final New $item : news) {
                listItemWriter.writeObject($item.marshaller());
              }
            }
          });
        }
      };
    }

    @SuppressWarnings("StringBuilderReplaceableByString")
    @Override
    public String toString() {
      if ($toString == null) {
        $toString = "Data{"
            + "news=" + news
            + "}";
      }
      return $toString;
    }

    @Override
    public boolean equals(final Object o) {
      if (o == this) {
        return true;
      }
      if (o instanceof Data) {
        final Data that = (Data) o;
        // Compares the lists element by element through List.equals, which in turn uses
        // New.equals.
        return ((this.news == null) ? (that.news == null) : this.news.equals(that.news));
      }
      return false;
    }

    @Override
    public int hashCode() {
      // The flag is checked twice around the read so that a thread which sees it set skips the
      // work. Two threads that race both compute the same value, so the outcome is the same either
      // way.
      if (!$hashCodeMemoized) {
        int h = $hashCode;
        if (!$hashCodeMemoized) {
          h = 1000003;
          // For example, an empty list has hashCode 1, so h becomes 1000003 ^ 1 = 1000002.
          h ^= (news == null) ? 0 : news.hashCode();
          $hashCode = h;
          $hashCodeMemoized = true;
        }
      }
      return $hashCode;
    }

    public static final class Mapper implements ResponseFieldMapper<Data> {
      /**
       * One New mapper is shared by every element of the list; it keeps no per-element state, so
       * reuse is harmless.
       */
      final New.Mapper newFieldMapper = new New.Mapper();

      @Override
      public Data map(final ResponseReader reader) {
        // readList calls the item reader once for each JSON array element, and readObject steps
        // into that element before New.Mapper reads its fields.
        final List<New> news = reader.readList($responseFields[0], new ResponseReader.ListReader<New>() {
          @Override
          public New read(final ResponseReader.ListItemReader listItemReader) {
            return listItemReader.readObject(new ResponseReader.ObjectReader<New>() {
              @Override
              public New read(final ResponseReader reader) {
                return newFieldMapper.map(reader);
              }
            });
          }
        });
        return new Data(news);
      }
    }
  }

  public static class New {
    /**
     * Indices 0 to 3 are read and written by position in Mapper and marshaller, so reordering this
     * array would map values to the wrong fields.
     */
    static final ResponseField[] $responseFields = {
      ResponseField.forString("__typename", "__typename", null, false, Collections.<ResponseField.Condition>emptyList()),
      ResponseField.forInt("id", "id", null, false, Collections.<ResponseField.Condition>emptyList()),
      ResponseField.forString("title", "title", null, true, Collections.<ResponseField.Condition>emptyList()),
      ResponseField.forCustomType("timestamp", "timestamp", null, false, CustomType.DATE, Collections.<ResponseField.Condition>emptyList()),
      ResponseField.forString("__typename", "__typename", null, false, Collections.<ResponseField.Condition>emptyList())
    };

    final String __typename;

    /**
     * A primitive int, because the id field is declared non-nullable in the response fields and
     * read with readInt.
     */
    final int id;

    final String title;

    final String timestamp;

    private final New.Fragments fragments;

    private transient volatile String $toString;

    private transient volatile int $hashCode;

    private transient volatile boolean $hashCodeMemoized;

    /**
     * __typename, timestamp and fragments are required and fail fast on null; title is the only
     * field that may be null, as its response field allows.
     */
    public New(final String __typename, final int id, final String title, final String timestamp,
        final New.Fragments fragments) {
      this.__typename = Utils.checkNotNull(__typename, "__typename == null");
      this.id = id;
      this.title = title;
      this.timestamp = Utils.checkNotNull(timestamp, "timestamp == null");
      this.fragments = Utils.checkNotNull(fragments, "fragments == null");
    }

    public String __typename() {
      return this.__typename;
    }

    public int id() {
      return this.id;
    }

    public String title() {
      return this.title;
    }

    public String timestamp() {
      return this.timestamp;
    }

    public New.Fragments fragments() {
      return this.fragments;
    }

    public ResponseFieldMarshaller marshaller() {
      return new ResponseFieldMarshaller() {
        @Override
        public void marshal(ResponseWriter writer) {
          writer.writeString($responseFields[0], __typename);
          writer.writeInt($responseFields[1], id);
          writer.writeString($responseFields[2], title);
          writer.writeCustom((ResponseField.CustomTypeField) $responseFields[3], timestamp);
          // The fragment's fields are written into the same object as this item's own fields,
          // because the fragment is spread inline in the query.
          fragments.marshaller().marshal(writer);
        }
      };
    }

    @SuppressWarnings("StringBuilderReplaceableByString")
    @Override
    public String toString() {
      if ($toString == null) {
        $toString = "New{"
            + "__typename=" + __typename + ", "
            + "id=" + id + ", "
            + "title=" + title + ", "
            + "timestamp=" + timestamp + ", "
            + "fragments=" + fragments
            + "}";
      }
      return $toString;
    }

    @Override
    public boolean equals(Object o) {
      if (o == this) {
        return true;
      }
      if (o instanceof New) {
        New that = (New) o;
        // Only title needs a null-safe comparison; the constructor guarantees that the other
        // reference fields are non-null.
        return this.__typename.equals(that.__typename)
         && this.id == that.id
         && ((this.title == null) ? (that.title == null) : this.title.equals(that.title))
         && this.timestamp.equals(that.timestamp)
         && this.fragments.equals(that.fragments);
      }
      return false;
    }

    @Override
    public int hashCode() {
      if (!$hashCodeMemoized) {
        int h = $hashCode;
        if (!$hashCodeMemoized) {
          // Uses the same scheme as Data.hashCode: start at 1000003, then XOR in each field and
          // multiply by 1000003 between fields, so the field order changes the result.
          h = 1000003;
          h ^= __typename.hashCode();
          h *= 1000003;
          h ^= id;
          h *= 1000003;
          h ^= (title == null) ? 0 : title.hashCode();
          h *= 1000003;
          h ^= timestamp.hashCode();
          h *= 1000003;
          h ^= fragments.hashCode();
          $hashCode = h;
          $hashCodeMemoized = true;
        }
      }
      return $hashCode;
    }

    public static final class Mapper implements ResponseFieldMapper<New> {
      final New.Fragments.Mapper fragmentsFieldMapper = new New.Fragments.Mapper();

      @Override
      public New map(ResponseReader reader) {
        final String __typename = reader.readString($responseFields[0]);
        final int id = reader.readInt($responseFields[1]);
        final String title = reader.readString($responseFields[2]);
        // timestamp is read through the DATE custom scalar adapter and cast to String, so the
        // adapter registered for DATE must produce a String.
        final String timestamp = (String) reader.readCustomType((ResponseField.CustomTypeField) $responseFields[3]);
        // The same reader is passed on, so the fragment mapper reads its fields from the current
        // news object, not from a nested one.
        final New.Fragments fragments = fragmentsFieldMapper.map(reader);
        return new New(__typename, id, title, timestamp, fragments);
      }
    }

    /**
     * Groups the fragment spreads applied to a news item; the thumbnail is the only one and is
     * required.
     */
    public static class Fragments {
      final Thumbnail thumbnail;

      private transient volatile String $toString;

      private transient volatile int $hashCode;

      private transient volatile boolean $hashCodeMemoized;

      public Fragments(final Thumbnail thumbnail) {
        this.thumbnail = Utils.checkNotNull(thumbnail, "thumbnail == null");
      }

      public Thumbnail thumbnail() {
        return this.thumbnail;
      }

      public ResponseFieldMarshaller marshaller() {
        return new ResponseFieldMarshaller() {
          @Override
          public void marshal(ResponseWriter writer) {
            // writeFragment merges the thumbnail's fields into the enclosing object rather than
            // nesting them under a new key.
            writer.writeFragment(thumbnail.marshaller());
          }
        };
      }

      @SuppressWarnings("StringBuilderReplaceableByString")
      @Override
      public String toString() {
        if ($toString == null) {
          $toString = "Fragments{"
              + "thumbnail=" + thumbnail
              + "}";
        }
        return $toString;
      }

      @Override
      public boolean equals(Object o) {
        if (o == this) {
          return true;
        }
        if (o instanceof Fragments) {
          Fragments that = (Fragments) o;
          // No null check is needed, because the constructor rejects a null thumbnail.
          return this.thumbnail.equals(that.thumbnail);
        }
        return false;
      }

      @Override
      public int hashCode() {
        if (!$hashCodeMemoized) {
          int h = $hashCode;
          if (!$hashCodeMemoized) {
            h = 1000003;
            h ^= thumbnail.hashCode();
            $hashCode = h;
            $hashCodeMemoized = true;
          }
        }
        return $hashCode;
      }

      public static final class Mapper implements ResponseFieldMapper<New.Fragments> {
        /**
         * Keyed on __typename so that readFragment can use the object's type name when deciding
         * whether to apply the thumbnail fragment.
         */
        static final ResponseField[] $responseFields = {
          ResponseField.forFragment("__typename", "__typename", Collections.<ResponseField.Condition>emptyList())
        };

        final Thumbnail.Mapper thumbnailFieldMapper = new Thumbnail.Mapper();

        @Override
        public New.Fragments map(ResponseReader reader) {
          // The result is passed straight to the Fragments constructor, which throws if
          // readFragment returned null.
          final Thumbnail thumbnail = reader.readFragment($responseFields[0], new ResponseReader.ObjectReader<Thumbnail>() {
            @Override
            public Thumbnail read(ResponseReader reader) {
              return thumbnailFieldMapper.map(reader);
            }
          });
          return new New.Fragments(thumbnail);
        }
      }
    }
  }
}
