/*
 * Stand-in for the engine's tuple copier: copies the fields of one schema into the fields of the
 * same names of another.
 */
package com.melnodor.sb;

public class TupleCopier {
    private final Schema.Field[] from;
    private final Schema.Field[] to;

    /**
     * @param strict when true, fields of the source that the destination lacks are an error;
     *               otherwise they are skipped
     */
    public TupleCopier(Schema source, Schema destination, boolean strict) throws TupleException {
        java.util.List<Schema.Field> f = new java.util.ArrayList<>();
        java.util.List<Schema.Field> t = new java.util.ArrayList<>();
        for (Schema.Field field : source) {
            if (destination.hasField(field.getName())) {
                f.add(field);
                t.add(destination.getField(field.getName()));
            } else if (strict) {
                throw new TupleException("destination schema has no field " + field.getName());
            }
        }
        from = f.toArray(new Schema.Field[0]);
        to = t.toArray(new Schema.Field[0]);
    }

    public void copyTuple(Tuple source, Tuple destination) throws TupleException {
        for (int i = 0; i < from.length; i++) {
            destination.setField(to[i], source.getField(from[i]));
        }
    }
}
