import com.apollographql.apollo.compiler.GraphQLCompiler;
import com.apollographql.apollo.compiler.NullableValueType;
import com.apollographql.apollo.compiler.OperationIdGenerator;
import com.apollographql.apollo.compiler.OperationOutputGenerator;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Build-time driver for Apollo Android 2's code generator, which has no command line of its own.
 * Run by the graphql module (exec-maven-plugin, Java source-file mode) with apollo-compiler on the
 * class path:
 *
 *   java -cp CP ApolloCodegen.java SOURCE_DIR WORK_DIR OUTPUT_DIR
 *
 * SOURCE_DIR holds schema.graphqls and the *.graphql documents. Apollo takes an operation's
 * package from the document's folder under the root folder and puts fragments and types in
 * "fragment" and "type" beside the schema's package, so the inputs are copied into WORK_DIR as
 * schema.graphqls plus unnamed/*.graphql: operations land in package "unnamed", fragments in
 * "fragment", the custom scalar types in "type". Java output, Date mapped to String.
 */
public final class ApolloCodegen {

    public static void main(String[] args) throws IOException {
        if (args.length != 3) {
            throw new IllegalArgumentException("usage: ApolloCodegen SOURCE_DIR WORK_DIR OUTPUT_DIR");
        }
        Path source = Path.of(args[0]).toAbsolutePath().normalize();
        Path work = Path.of(args[1]).toAbsolutePath().normalize();
        Path output = Path.of(args[2]).toAbsolutePath().normalize();

        deleteTree(work);
        deleteTree(output);
        Path documents = Files.createDirectories(work.resolve("unnamed"));
        Files.createDirectories(output);

        Path schema = work.resolve("schema.graphqls");
        Files.copy(source.resolve("schema.graphqls"), schema, StandardCopyOption.REPLACE_EXISTING);
        Set<File> graphqlFiles = new LinkedHashSet<>();
        try (Stream<Path> files = Files.list(source)) {
            for (Path file : files.filter(p -> p.toString().endsWith(".graphql")).sorted().collect(Collectors.toList())) {
                Path copy = documents.resolve(file.getFileName());
                Files.copy(file, copy, StandardCopyOption.REPLACE_EXISTING);
                graphqlFiles.add(copy.toFile());
            }
        }

        GraphQLCompiler.Arguments arguments = new GraphQLCompiler.Arguments(
            List.of(work.toFile()),                 // rootFolders
            graphqlFiles,                           // graphqlFiles
            schema.toFile(),                        // schemaFile
            output.toFile(),                        // outputDir
            Collections.emptyList(),                // metadata
            "graphql",                              // moduleName
            null,                                   // rootProjectDir
            work.resolve("metadata.json").toFile(), // metadataOutputFile
            false,                                  // generateMetadata
            null,                                   // alwaysGenerateTypesMatching (types used only)
            null,                                   // operationOutputFile
            new OperationOutputGenerator.DefaultOperationOuputGenerator(new OperationIdGenerator.Sha256()),
            "",                                     // rootPackageName
            false,                                  // generateKotlinModels: Java
            Map.of("Date", "java.lang.String"),     // customTypeMap
            true,                                   // useSemanticNaming: MyNews -> MyNewsQuery
            false,                                  // generateAsInternal
            true,                                   // warnOnDeprecatedUsages
            true,                                   // failOnWarnings
            null,                                   // packageName: from the folders
            false,                                  // kotlinMultiPlatformProject
            Collections.emptySet(),                 // enumAsSealedClassPatternFilters
            NullableValueType.ANNOTATED,            // nullableValueType
            false,                                  // generateModelBuilder
            false,                                  // useJavaBeansSemanticNaming
            false,                                  // suppressRawTypesWarning
            false);                                 // generateVisitorForPolymorphicDatatypes
        new GraphQLCompiler(message -> System.err.println("apollo: " + message)).write(arguments);
    }

    private static void deleteTree(Path dir) throws IOException {
        if (!Files.exists(dir)) {
            return;
        }
        try (Stream<Path> paths = Files.walk(dir)) {
            for (Path p : paths.sorted(Collections.reverseOrder()).collect(Collectors.toList())) {
                Files.delete(p);
            }
        }
    }
}
