package com.melnodor.liveview.server.table;

import antlr.RecognitionException;
import antlr.TokenStreamException;

import com.melnodor.liveview.client.LiveViewExceptionType;
import com.melnodor.liveview.client.LiveViewQueryType;
import com.melnodor.liveview.server.query.QueryModel;
import com.melnodor.liveview.server.query.QueryModelImpl;
import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleCopier;
import com.melnodor.sb.expr.ExprUtil;
import com.melnodor.sb.expr.SBExpr;
import com.melnodor.sb.qt.runtime.SECFactory;
import com.melnodor.sb.qt.runtime.SimpleExprsCalculator;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Copies source data from a tuple into a destination LiveView tuple.
 * The query projection is calculated over the source tuple, using the calculator chosen by the source tuple's schema,
 * and the result is copied into the destination.
 *
 * <p>
 * We assume the projection is correct for converting into a LiveView Tuple. For instance, it must contain the LiveView PK.
 *
 */
public class LiveViewCalColumnTupleCopier implements LiveViewDataCopier {

  /** to check what we're getting. */
  private final Schema sourceSchema1;

  /** to check what we're getting. could be same as sourceSchema1 */
  private final Schema sourceSchema2;

  /** The query whose projection is calculated. */
  private QueryModel query;

  /** Determines whether we need to send the CQSInternal field. We do if the destination schema has the field. */
  private boolean includesCQSInternalID = false;

  private Logger logger = LoggerFactory.getLogger(LiveViewCalColumnTupleCopier.class);


  /** for computing an intermediary tuple, for a Cache table. Used for the snapshot stream and cache tables.*/
  private SimpleExprsCalculator secForSnapShotStream;

  /** for computing an intermediary tuple, for a Cache table. Used for the continuous stream and cache tables */
  private SimpleExprsCalculator secForContinuousStream;

  private List<SBExpr> projection;

  /** lazily set up */
  private TupleCopier tupleCopier;


  /**
   * Creates the calculators for the query's snapshot and/or continuous streams.
   *
   * @param sourceSchema1 the source Schema of tuples of the snapshot stream.
   * @param sourceSchema2 the source Schema of tuples of the continuous stream.
   * @param query the LiveView query.
   * @param blackList  a string containing function names on a not-allowed-list
   *
   * @throws StreamBaseException something went wrong.
   */
  public LiveViewCalColumnTupleCopier(final Schema sourceSchema1,final Schema sourceSchema2,
      final QueryModel query, final String blackList) throws StreamBaseException {

    this.query = query;

    // A QueryModelImpl already holds the parsed projection; any other QueryModel gives it as text,
    // which is parsed here. Parse failures surface as StreamBaseException.
    if (query instanceof QueryModelImpl) {
      this.projection = ((QueryModelImpl) query).getProjectionExprs();
    }
    else {
      try {
        this.projection = ExprUtil.parseExprList(query.getProjection());
      }
      catch (RecognitionException | TokenStreamException rce) {
        throw new StreamBaseException("Error parsing query projection", rce);
      }
    }

    this.sourceSchema1 = sourceSchema1;
    this.sourceSchema2 = sourceSchema2;

    // The snapshot calculator is compiled against sourceSchema1 and the continuous one against
    // sourceSchema2. Both are sized by the field count of the cataloged table's schema.
    if (query.getQueryType() == LiveViewQueryType.SNAPSHOT
        || query.getQueryType() == LiveViewQueryType.SNAPSHOT_AND_CONTINUOUS) {
      secForSnapShotStream = SECFactory.createCacheCalculator(projection, sourceSchema1,
          query.getCatalogedTable().getSchema(false).getFieldCount(), blackList );
    }

    if (query.getQueryType() == LiveViewQueryType.CONTINUOUS
        || query.getQueryType() == LiveViewQueryType.SNAPSHOT_AND_CONTINUOUS) {
      secForContinuousStream = SECFactory.createCacheCalculator(projection, sourceSchema2,
          query.getCatalogedTable().getSchema(false).getFieldCount(), blackList );
    }

    // This is reached when the query type is none of the three listed, and both calculators are
    // built so either stream can be evaluated.
    if (secForContinuousStream == null && secForSnapShotStream == null) {
      /** No query type matched, so create both calculators */
      secForContinuousStream = SECFactory.createCacheCalculator(projection, sourceSchema2,
          query.getCatalogedTable().getSchema(false).getFieldCount(), blackList );
      secForSnapShotStream = SECFactory.createCacheCalculator(projection, sourceSchema1,
          query.getCatalogedTable().getSchema(false).getFieldCount(), blackList );
    }

  }

  @Override
  public void copyTuple(final Tuple tup, Tuple dest) throws StreamBaseException {

    try {

      Tuple evalTuple = null;

      // The schema is matched by identity, not equals. A tuple whose schema is an equal but
      // separate instance falls through to the error below.
      if (tup.getSchema() == sourceSchema1  && secForSnapShotStream != null) {
        evalTuple = secForSnapShotStream.calculateWithTuple(tup);
      }
      else if (tup.getSchema() == sourceSchema2 && secForContinuousStream != null) {
        evalTuple = secForContinuousStream.calculateWithTuple(tup);
      }
      else {
        throw LiveViewExceptionType.ENGINE_NOT_AVAILABLE_FOR_CALCULATION.error(query.toString());
      }
      /** The calculator's output schema is the liveview's input schema, so... */
      if(tupleCopier == null ) {
        // The copier is built once, from the first evaluated tuple and destination. Later calls
        // reuse it, so both calculators must produce that output schema and every destination must
        // share the first one's schema.
        tupleCopier = new TupleCopier(evalTuple.getSchema(), dest.getSchema(), true);
      }
      tupleCopier.copyTuple(evalTuple, dest);
      /** Copy the CQSInternalID through once the destination schema has that field. */
      if (dest.getSchema().hasField("CQSInternalID")) {
        // Once set, the flag stays set for all later calls on this copier.
        includesCQSInternalID = true;
      }
      if (includesCQSInternalID) {
        // The source tuple must carry a long CQSInternalID field whenever the flag is set.
        dest.setLong("CQSInternalID", tup.getLong("CQSInternalID"));
      }

    } catch (Throwable t) {
      // Every Throwable, including Errors, is logged at debug level and rethrown wrapped as a
      // StreamBaseException.
      logger.debug("LiveViewCalColumnTupleCopier", t);
      throw new StreamBaseException(t);
    }

  }

}
