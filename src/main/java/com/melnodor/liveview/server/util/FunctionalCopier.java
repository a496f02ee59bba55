/*
 * Gives one interface for turning a tuple of a source schema into a tuple of a destination schema,
 * with the schema pair fixed at construction. Noop passes the tuple through unchanged and can only
 * be built when the two schemas are equal. Strict and NonStrict build a fresh destination tuple on
 * each call through a TupleCopier and differ only in the boolean passed to it. The dest argument
 * and the tuple's schema are checked only by asserts, which compare by identity and run only with
 * assertions enabled.
 */
package com.melnodor.liveview.server.util;

import com.melnodor.sb.Schema;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleCopier;
import com.melnodor.sb.TupleException;
import com.melnodor.sb.util.Msg;

public interface FunctionalCopier {
    public Tuple copyTuple(Schema dest, Tuple t) throws TupleException;
    
    public static class Noop implements FunctionalCopier {

        private final Schema sourceSchema;
        private final Schema destSchema;
        
        /**
         * Construction fails with TupleException unless the schemas are equal, which is what lets
         * copyTuple return its input.
         */
        public Noop(Schema sourceSchema, Schema destSchema) throws TupleException {
            if(!sourceSchema.equals(destSchema))
                throw new TupleException(Msg.format("Destination schema differs from source schema"));
            this.sourceSchema = sourceSchema;
            this.destSchema = destSchema;
        }
        
        @Override
        public Tuple copyTuple(Schema dest, Tuple t) throws TupleException {
            Schema ss = t.getSchema();
            assert ss == sourceSchema;
            assert destSchema == dest;
            // Returns the same tuple object, so any later change to it also affects the caller's
            // source tuple.
            return t;
        }
        
    }

    public static class Strict implements FunctionalCopier {

        private final Schema destSchema;
        private final Schema sourceSchema;
        private final TupleCopier copier;
        
        public Strict(Schema sourceSchema, Schema destSchema) throws TupleException {
            // The copier is built once per schema pair and reused by every copyTuple call.
            copier = new TupleCopier(sourceSchema, destSchema, true);
            this.destSchema = destSchema;
            this.sourceSchema = sourceSchema;
        }
        
        @Override
        public Tuple copyTuple(Schema dest, Tuple t) throws TupleException {
            Schema ss = t.getSchema();
            assert ss == sourceSchema;
            assert destSchema == dest;
            // A new tuple is created on each call, so returned tuples are never shared between
            // calls.
            Tuple dest1 = destSchema.createTuple();
            copier.copyTuple(t, dest1);
            return dest1;            
        }
    }

    public static class NonStrict implements FunctionalCopier {

        private final Schema destSchema;
        private final Schema sourceSchema;
        private final TupleCopier copier;
        
        public NonStrict(Schema sourceSchema, Schema destSchema) throws TupleException {
            // Passing false here is the only difference from Strict.
            copier = new TupleCopier(sourceSchema, destSchema, false);
            this.destSchema = destSchema;
            this.sourceSchema = sourceSchema;
        }
        
        @Override
        public Tuple copyTuple(Schema dest, Tuple t) throws TupleException {
            Schema ss = t.getSchema();
            assert ss == sourceSchema;
            assert destSchema == dest;
            Tuple dest1 = destSchema.createTuple();
            copier.copyTuple(t, dest1);
            return dest1;            
        }
    }
}
