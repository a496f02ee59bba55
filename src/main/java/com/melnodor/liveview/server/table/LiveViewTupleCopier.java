package com.melnodor.liveview.server.table;

import com.melnodor.sb.Schema;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleCopier;
import com.melnodor.sb.TupleException;

/**
 * Copies source data from a LiveView model to a LiveView model.
 * Two source schemas are accepted; if they are the same instance, or the first is null,
 * only one copier is built and used for both.
 *
 */
public class LiveViewTupleCopier implements LiveViewDataCopier {


  private final Schema sourceSchema1;
  private final TupleCopier copierForSchema1;
  private final TupleCopier copierForSchema2;

  public LiveViewTupleCopier(final Schema sourceSchema1, final Schema sourceSchema2, final Schema dest)
      throws TupleException {

    Schema source2 = sourceSchema2;
    Schema source1 = sourceSchema1;
    // Identical instances, or a null first schema, collapse to a single source so only one copier
    // is built.
    if (sourceSchema1 == sourceSchema2) {
      source2 = null;

    } else if (sourceSchema1 == null) {
      source1 = sourceSchema2;
      source2 = null;
    }

    // These checks run only with assertions enabled. At least one of the two schemas must be
    // non-null.
    assert (source1 != null);
    assert ((source2 == null) || source1.equals(source2));

    this.sourceSchema1 = source1;

    copierForSchema1 = new TupleCopier(source1, dest, false);
    // When there is no distinct second schema, both references point to the same copier.
    copierForSchema2 = source2 == null ? copierForSchema1 : new TupleCopier(source2, dest, false);
  }

  @Override
  public void copyTuple(final Tuple src, final Tuple dest) throws TupleException {
    // This is an identity comparison. Any tuple whose schema is not that exact instance goes to
    // the second copier, which may be the first one.
    if (src.getSchema() == sourceSchema1) {
      copierForSchema1.copyTuple(src, dest);
    }
    else {
      copierForSchema2.copyTuple(src, dest);
    }
  }

}
