// Stand-in for the OLAP client API: asks a reader to give members as their numbers (plain strings).
package kd.bos.olap.metadata;

public final class StringMetadataBuilder {
    public static final StringMetadataBuilder INSTANCE = new StringMetadataBuilder();

    private StringMetadataBuilder() {
    }
}
