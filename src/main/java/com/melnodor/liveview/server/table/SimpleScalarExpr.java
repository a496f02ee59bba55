/*
 * Compiles a scalar expression over a tuple schema once, then evaluates it against many tuples.
 * The constructor parses the expression with the schema's fields in scope and rewrites each field
 * reference as a positional variable. It then compiles an evaluator whose argument types follow
 * those positions. eval copies the referenced fields from a tuple into the same positions and runs
 * the compiled evaluator.
 */
package com.melnodor.liveview.server.table;

import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleException;
import com.melnodor.sb.appgen.AppGenResults;
import com.melnodor.sb.expr.AggregateExpr;
import com.melnodor.sb.expr.CExpr;
import com.melnodor.sb.expr.ExprContext;
import com.melnodor.sb.expr.ExprException;
import com.melnodor.sb.expr.TargetedExpr;
import com.melnodor.sb.expr.TupleHandle;
import com.melnodor.sb.expr.TupleItem;
import com.melnodor.sb.expr.TypecheckEnv;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.runtime.Evaluator;
import com.melnodor.sb.runtime.RuntimeEnv;

import java.util.HashMap;
import java.util.Map;

public class SimpleScalarExpr
{
    private final Evaluator.Evaluable eval;
    private final Schema.Field[] fields;
    /**
     * A single argument buffer is reused on every eval call instead of being allocated each time.
     */
    private final Object[] args;
    private final CType type;


    public SimpleScalarExpr( String expr, Schema schema ) throws StreamBaseException {
        ExprContext ctx = new ExprContext( new TypecheckEnv());
        final TupleHandle handle = new TupleHandle( "filter" );
        ctx.addFieldReferences( schema.getName(), new TupleItem() {
            @Override public Schema getSchema() { return schema; }
            @Override public TupleHandle getTupleHandle() {
                return handle;
            }
        });

        CExpr ce = ctx.parse( expr );
        // The result type is taken from the parsed expression before its text is rewritten.
        type = ce.getType();

        // Keyed by field name; indexes are handed out in the order fields are first met during the
        // traversal.
        Map<String,FieldMap> fieldMap = new HashMap<>();
        findFieldsAndRewriteExpression(schema, fieldMap, ce );
        CType[] types = new CType[fieldMap.size()];
        fields = new Schema.Field[fieldMap.size()];
        args = new Object[fieldMap.size()];
        // Each FieldMap's idx places its field and type at the same array position, and that
        // position matches the varN name written into the expression.
        for ( FieldMap m : fieldMap.values() ) {
            fields[m.idx] = m.field;
            types[m.idx] = m.type;
        }

        // The rewritten text of the parsed expression's first child is compiled, so a reference to
        // a field first met as the second distinct field is read as var1.
        Evaluator.Holder holder = Evaluator.prepareSimple( ce.getChild(0).getStringRep(), ctx, types );
        AppGenResults genResults = new AppGenResults();
        holder.addToGenResults( genResults );
        holder.instantiate(genResults.compile().getClassLoader());

        // Compilation failures are reported through the holder instead of being thrown. An
        // ExprException is rethrown as it is, and any other failure is wrapped in a
        // RuntimeException.
        if ( holder.getThrowable() != null ) {
            if ( holder.getThrowable() instanceof ExprException )
                throw ( (ExprException) holder.getThrowable() );
            else
                throw new RuntimeException( holder.getThrowable() );
        }

        eval = holder.createEvaluable( new RuntimeEnv() );
    }

    public CType  getType() {
        return type;
    }

    /**
     * Walks the expression tree depth-first. A field reference stops the descent, and every other
     * node is searched recursively.
     */
    private void findFieldsAndRewriteExpression(Schema schema, Map<String, FieldMap> map, AggregateExpr expr ) throws TupleException {
        for ( AggregateExpr e : expr.getChildren() ) {

            e.setStringRep( null ); // clear the cached string form so it is rebuilt from the rewritten children
            if ( (Object) e instanceof  TargetedExpr ) {
                TargetedExpr t = ( (TargetedExpr) (Object) e );
                CType cType = t.getInnerFieldReference().getType();
                String id = t.getInnerFieldReference().getFieldName();
                // A field referenced more than once keeps the index it got first, so each distinct
                // field fills only one evaluator argument.
                if ( !map.containsKey( id ) )
                    map.put( id, new FieldMap( schema.getField( id ), map.size(), cType ) );
                // field references become positional evaluator arguments
                t.setStringRep( "var"+map.get( id ).idx );
            }
            else
                findFieldsAndRewriteExpression(schema,map,e);
        }
    }

    /**
     * Fields are read in index order, so args[i] always holds the value for var i.
     */
    public Object eval( Tuple tuple) throws StreamBaseException {
        int i = 0;
        for (Schema.Field f : fields ) {
            args[i++] = tuple.getField( f );
        }
        eval.calculate( args );
        return eval.getResult();
    }

    private static final class FieldMap {
        private final int idx;
        private final Schema.Field field;
        private final CType type;

        private FieldMap(Schema.Field field, int idx, CType type) {
            this.idx = idx;
            this.field = field;
            this.type = type;
        }
    }
}
