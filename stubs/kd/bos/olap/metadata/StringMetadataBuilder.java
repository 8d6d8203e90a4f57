/*
 * Stand-in for the platform's OLAP metadata builder (kd.bos.olap.metadata.StringMetadataBuilder):
 * asks for members by their numbers (text).
 */
package kd.bos.olap.metadata;

public class StringMetadataBuilder {

    public static final StringMetadataBuilder INSTANCE = new StringMetadataBuilder();

    private StringMetadataBuilder() {
    }
}
