/*
 * Translates between server-side table and alert-rule objects and the REST models. getTableInfo
 * copies a cataloged table's metadata into a TableInfo and renders its schema through
 * schema2Jackson, which walks fields recursively with typeof. json2AlertRules merges a REST alert
 * rule into an existing JAXB rule, touching only fields the REST side supplies, and converts each
 * action with json2Action. alertRules2json goes the other way, building the trigger with toTrigger
 * and each action inline. Every method is static, and no state is shared between calls.
 */
package com.melnodor.liveview.server.table;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.melnodor.liveview.client.LiveViewQueryType;
import com.melnodor.liveview.client.QueryConfig;
import com.melnodor.liveview.internal.protocol.jaxb.AlertRule;
import com.melnodor.liveview.internal.protocol.jaxb.AlertType;
import com.melnodor.liveview.internal.protocol.jaxb.FieldSubstitutionsType;
import com.melnodor.liveview.internal.protocol.jaxb.HeaderKeyValueType;
import com.melnodor.liveview.internal.protocol.jaxb.Query;
import com.melnodor.liveview.internal.protocol.jaxb.QueryParameterKeyValueType;
import com.melnodor.liveview.internal.protocol.jaxb.QueryType;
import com.melnodor.liveview.internal.protocol.jaxb.StatusType;
import com.melnodor.liveview.internal.protocol.jaxb.VersionType;
import com.melnodor.liveview.server.core.rest.models.ActionType;
import com.melnodor.liveview.server.core.rest.models.AlertRuleCron;
import com.melnodor.liveview.server.core.rest.models.AlertRuleQuery;
import com.melnodor.liveview.server.core.rest.models.DeleteQuery;
import com.melnodor.liveview.server.core.rest.models.ExecJava;
import com.melnodor.liveview.server.core.rest.models.ExecOs;
import com.melnodor.liveview.server.core.rest.models.InvokeHTTP;
import com.melnodor.liveview.server.core.rest.models.LvPublish;
import com.melnodor.liveview.server.core.rest.models.PublishAlert;
import com.melnodor.liveview.server.core.rest.models.QueryTrigger;
import com.melnodor.liveview.server.core.rest.models.SendEmail;
import com.melnodor.liveview.server.core.rest.models.SendTuple;
import com.melnodor.liveview.server.core.rest.models.TableInfo;
import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.Schema;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.GregorianCalendar;
import java.util.Spliterator;
import java.util.Spliterators;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeFactory;

/**
 * Converts tables and alert rules between their server-side and REST representations
 *
 */
public class Reparser
{

    /**
     *  Hand me a Table and I'll give you a sensible TableInfo object
     *  @param t the table
     *  @param includedInternal include internal fields?
     *  @return tableInfo object
     */
    public static TableInfo getTableInfo( CatalogedTable t, boolean includedInternal ) {
        // Most values are copied straight across, and enum sets become lists of constant names.
        // The indices string is split on ';' into indexes and each index on ',' into field names,
        // so "a,b;c" becomes [[a,b],[c]]; a null string gives an empty list. createTime is turned
        // into epoch milliseconds. The schema is fetched with or without internal fields according
        // to includedInternal before being rendered as JSON.
        TableInfo ti = new TableInfo()
            .name( t.getId() )
            .tableGroup(t.getGroup())
            .shortDescription(t.getShortDescription())
            .description(t.getDescription())
            .tableSpace(t.getTableSpaceRef())
            .capabilities( t.getCapabilities().stream().map( Enum::name ).collect(Collectors.toList()) )
            .queryLanguages(t.getQueryLanguages().stream().map( Enum::name ).collect(Collectors.toList()))
            .keyFields(t.getKeyFields())
            .reqClientCapabilities(t.getRequiredClientCapabilities().stream().map( Enum::name ).collect(Collectors.toList()))
            .indices( t.getIndices() == null ? new ArrayList<>() : Stream.of( t.getIndices().split(";") ).map( x->Arrays.asList( x.split(",") ) ).collect(Collectors.toList()) )
            .status( t.getStatus().name() )
            .statusMessage( t.getStatusMessage() )
            .isSystemTable( t.isSystemTable() )
            .createTime( t.getCreateTime().toDate().getTime() )
            .filter( t.getPredicateFilter() )
            .numServers( t.getNumServers() )
            .rejectedServers( t.getRejectedServers() )
            .schema( schema2Jackson( t.getSchema( includedInternal ) ) );
        return ti;
    }

    /**
     * Returns a schema as a jackson objectNode
     * @param schema the schema
     * @return objectNode
     */
    public static JsonNode schema2Jackson( Schema schema ) {
        // Builds one flat JSON object keyed by field name, where each value describes that field's
        // type; nested tuple fields produce nested objects through typeof. Field order follows
        // schema.getFields(), and if two fields had the same name, ObjectNode.set would keep only
        // the later one.
        ObjectNode on = JsonNodeFactory.instance.objectNode();
        for (Schema.Field f : schema.getFields()) {
            // These two fields are always left out, even when getTableInfo asked for internal
            // fields.
            if ( !f.getName().equals( "CQSErrorCode" ) && !f.getName().equals( "CQSSequenceNumber" ) ) {
                on.set( f.getName(), typeof( f.getCompleteDataType() ) );
            }
        }
        return on;
    }

    /**
     * Returns a JSON node for a data type
      */
    private static JsonNode typeof( CompleteDataType elementType ) {
        // Scalar types become a text node holding the type's name. A list becomes a one-element
        // array that describes its element type, so a list of lists of strings nests as an array
        // inside an array around the string type name. A tuple recurses into schema2Jackson and
        // yields an object. Any other data type yields a JSON null.
        switch ( elementType.getDataType() ) {
            case BLOB:
            case LONG:
            case BOOL:
            case DOUBLE:
            case INT:
            case STRING:
            case TIMESTAMP:
                return JsonNodeFactory.instance.textNode(elementType.getDataType().getName());
            case LIST:
                ArrayNode an = JsonNodeFactory.instance.arrayNode();
                an.add(typeof( elementType.getElementType()) );
                return an;

            case TUPLE:
                return schema2Jackson(elementType.getSchema());
            default:
                return JsonNodeFactory.instance.nullNode();
        }
    }

    /**
     * Map REST alert rule onto JAXB alert rule
     * @param srv the JAXB alert rule to update
     * @param json the REST alert rule
     * @return the updated JAXB alert rule
     * @throws DatatypeConfigurationException
     */
    public static AlertRule json2AlertRules(AlertRule srv, com.melnodor.liveview.server.core.rest.models.AlertRule json ) throws DatatypeConfigurationException {
        // Patch semantics: each REST field is copied only when non-null, so a partial update
        // leaves the existing JAXB values in place.
        if ( json.getDescription() != null ) {
            srv.setDescription( json.getDescription() );
        }
        if ( json.getMessage() != null ) {
            srv.setMessageTemplate( json.getMessage() );
        }
        if ( json.getName() != null ) {
            srv.setName(json.getName() );
        }
        // Only these two subclasses set the trigger and AlertType. For any other subclass the
        // rule's type and trigger stay as they were. Switching a rule from query to cron sets the
        // cron string but leaves the previous query config on srv.
        if ( json instanceof com.melnodor.liveview.server.core.rest.models.AlertRuleQuery) {
            Query qf = new Query();
            QueryTrigger arq = ( (AlertRuleQuery) json ).getTrigger();
            qf.setQueryString( arq.getQuery() );
            qf.setTable( arq.getTable() );
            // A null includeInternal counts as false.
            qf.setIncludeInternal( arq.getIncludeInternal()==Boolean.TRUE );
            // LIVE maps to a snapshot-plus-continuous query, and every other value, null included,
            // maps to continuous only. toTrigger reverses this mapping: CONTINUOUS becomes a null
            // type and anything else becomes LIVE, so both choices survive a round trip.
            qf.setQueryType( arq.getType() == QueryTrigger.TypeEnum.LIVE ? QueryType.SNAPSHOT_AND_CONTINUOUS : QueryType.CONTINUOUS );
            srv.setAlertQueryConfig( qf );
            srv.setType( AlertType.QUERY_ALERT );
        }
        else if ( json instanceof com.melnodor.liveview.server.core.rest.models.AlertRuleCron) {
            srv.setCronString( ( (com.melnodor.liveview.server.core.rest.models.AlertRuleCron) json ).getTrigger() );
            srv.setType( AlertType.CRON_ALERT );
        }
        if ( json.getSeverity() != null ) {
            srv.setSeverity( json.getSeverity() );
        }
        if ( json.getQuiescence() != null ) {
            srv.setQuiescence( json.getQuiescence() );
        }
        if ( json.getEnabled() != null ) {
            srv.setEnabled( json.getEnabled() );
        }
        if ( json.getOwner() != null ) {
            srv.setOwner(json.getOwner() );
        }
        // The creation time is stamped only when the rule has none yet, so later updates through
        // this method keep the original value.
        if ( srv.getCreated() == null ) {
            // DatatypeFactory.newInstance can throw DatatypeConfigurationException, which is
            // passed on to the caller.
            srv.setCreated(DatatypeFactory.newInstance().newXMLGregorianCalendar(new GregorianCalendar()));
        }
        if ( json.getId() != null ) {
            srv.setGuid( json.getId() );
        }
        // Unlike created, lastUpdated is reset to the current time on every call.
        srv.setLastUpdated(DatatypeFactory.newInstance().newXMLGregorianCalendar(new GregorianCalendar()));
        // Every call attaches a fresh VersionType, so the version number is 1 on every rule that
        // passes through here.
        VersionType vt = new VersionType();
        srv.setVersion( vt );
        vt.setVersionNumber(1L) ;
        vt.setVersionString("LiveView 1.2");
        if ( json.getAlertGroup() != null )
            srv.setAlertGroup( json.getAlertGroup() );

        // A non-null action list replaces the whole existing list rather than merging with it. A
        // null list keeps the old actions, or creates an empty container, so srv.getActions() is
        // never null after this method.
        if ( json.getActions() != null ) {
            AlertRule.Actions aa = new AlertRule.Actions();
            // Actions keep their REST order, and each one goes through json2Action.
            aa.getAction().addAll( json.getActions().stream().map( q->json2Action(q) ).collect(Collectors.toList() ));
            srv.setActions( aa );
        } else if ( srv.getActions() == null) {
            srv.setActions( new AlertRule.Actions() );
        }
        return srv;
    }

    /**
     * Map REST action to JAXB action type
     * @param input the REST action
     * @return the JAXB action, or null for an unknown action type
     */
    public static AlertRule.Actions.Action json2Action(ActionType input) {
        // Description and enabled are common to all kinds and are set first. The switch then fills
        // exactly one kind-specific sub-element. Each case casts input to the subclass that
        // matches getType(), so a type tag that disagrees with the object's class throws
        // ClassCastException.
        AlertRule.Actions.Action action = new AlertRule.Actions.Action();
        action.setDescription( input.getDescription() );
        action.setEnabled( input.getEnabled() );
        switch ( input.getType() ) {
            case DELETE_QUERY: {
                DeleteQuery dq = (DeleteQuery) input;
                AlertRule.Actions.Action.DeleteAlert da = new AlertRule.Actions.Action.DeleteAlert();
                action.setDeleteAlert( da );
                da.setDeletePredicate( dq.getPredicate() );
                da.setTable( dq.getTable() );
                break;
            }
            case EXEC_JAVA: {
                ExecJava ej = (ExecJava) input;
                AlertRule.Actions.Action.ExecJava eja = new AlertRule.Actions.Action.ExecJava();
                action.setExecJava( eja );
                eja.setClazz( ej.getClassName() );
                AlertRule.Actions.Action.ExecJava.Parameters p = new AlertRule.Actions.Action.ExecJava.Parameters();
                eja.setParameters( p );
                // Parameters is a JSON object. Its fields are read in document order and each
                // becomes a key/value pair, with the value taken through asText, so a numeric 5 is
                // stored as "5".
                if ( ej.getParameters() != null ) {
                    // fields() returns only an iterator, so it is wrapped in a sized, ORDERED
                    // spliterator to stream it. The size comes from the object's field count, and
                    // ORDERED keeps the original key order.
                    p.getParameter().addAll( StreamSupport.stream( Spliterators.spliterator( ej.getParameters().fields(), ej.getParameters().size(), Spliterator.ORDERED ), false ).map( x->{
                        AlertRule.Actions.Action.ExecJava.Parameters.Parameter n = new AlertRule.Actions.Action.ExecJava.Parameters.Parameter();
                        n.setKey( x.getKey() );
                        n.setValue( x.getValue().asText() );
                        return n;
                    } ).collect( Collectors.toList() ) );
                }
                break;
            }
            case EXEC_OS: {
                ExecOs ex = (ExecOs) input;
                AlertRule.Actions.Action.ExecOsCommand exa = new AlertRule.Actions.Action.ExecOsCommand();
                action.setExecOsCommand( exa );
                exa.setCommand( ex.getCommand() );
                break;
            }
            case LV_PUBLISH: {
                LvPublish lp = (LvPublish) input;
                AlertRule.Actions.Action.LvPublishAlert lpa = new AlertRule.Actions.Action.LvPublishAlert();
                action.setLvPublishAlert( lpa );
                lpa.setLvUri( lp.getUri() );
                lpa.setTableName( lp.getTable() );
                // The substitutions container is attached even when the REST action has none, so
                // the JAXB side gets an empty list instead of a missing element.
                FieldSubstitutionsType fs = new FieldSubstitutionsType();
                lpa.setFieldSubstitutions( fs );
                if ( lp.getFieldSubs() != null ) {
                    fs.getField().addAll( StreamSupport.stream( Spliterators.spliterator( lp.getFieldSubs().fields(), lp.getFieldSubs().size(), Spliterator.ORDERED ), false ).map(
                            x -> {
                        FieldSubstitutionsType.Field n = new FieldSubstitutionsType.Field();
                        n.setId(x.getKey());
                        n.setValue(x.getValue().asText());
                        return n;
                    }
                            ).collect( Collectors.toList() ) );
                }
                break;
            }
            case PUBLISH_ALERT: {
                PublishAlert pa = (PublishAlert )  input;
                AlertRule.Actions.Action.PublishAlert paa = new AlertRule.Actions.Action.PublishAlert();
                action.setPublishAlert( paa );
                paa.setMessageTemplate( pa.getMessage() );
                paa.setAlertRecipient( pa.getRecipient() );
                paa.setAlertKey( pa.getKey() );
                FieldSubstitutionsType fs = new FieldSubstitutionsType();
                paa.setFieldSubstitutions( fs );
                // Same key/text conversion as the other substitution maps: each JSON field becomes
                // an id/value Field, and values are flattened with asText.
                if ( pa.getFieldSubs() != null ) {
                    fs.getField().addAll( StreamSupport.stream( Spliterators.spliterator( pa.getFieldSubs().fields(), pa.getFieldSubs().size(), Spliterator.ORDERED ), false ).map(
                            x -> {
                                FieldSubstitutionsType.Field n = new FieldSubstitutionsType.Field();
                                n.setId(x.getKey());
                                n.setValue(x.getValue().asText());
                                return n;
                            }
                    ).collect( Collectors.toList() ) );
                }
                break;
            }
            case SEND_EMAIL: {
                SendEmail se = (SendEmail )  input;
                AlertRule.Actions.Action.SendEmail sea = new AlertRule.Actions.Action.SendEmail();
                action.setSendEmail( sea );
                sea.setBody( se.getBody() );
                sea.setSubject( se.getSubject() );
                // Recipient lists are copied only when present; otherwise the JAXB lists stay as
                // created.
                if ( se.getTo() != null ) sea.getTo().addAll( se.getTo() );
                if ( se.getCc() != null ) sea.getCc().addAll( se.getCc() );
                if ( se.getBcc() != null ) sea.getBcc().addAll( se.getBcc() );
                break;
            }
            case INVOKE_HTTP: {
                InvokeHTTP pr = (InvokeHTTP) input;
                AlertRule.Actions.Action.InvokeHTTP iha = new AlertRule.Actions.Action.InvokeHTTP();
                action.setInvokeHTTP( iha );
                iha.setURL( pr.getURL() );
                iha.setMethod( pr.getMethod() );
                // Headers and query parameters each always get a container, filled from their JSON
                // object when one is supplied.
                HeaderKeyValueType hdr = new HeaderKeyValueType();
                iha.setHeaders( hdr );
                if ( pr.getHeaders() != null ) {
                    hdr.getHeader().addAll( StreamSupport.stream( Spliterators.spliterator( pr.getHeaders().fields(), pr.getHeaders().size(), Spliterator.ORDERED ), false ).map(
                            x -> {
                        HeaderKeyValueType.Header n = new HeaderKeyValueType.Header();
                        n.setHeaderKey(x.getKey());
                        n.setValue(x.getValue().asText());
                        return n;
                    }
                    ).collect( Collectors.toList() ) );
                }
                QueryParameterKeyValueType qpr = new QueryParameterKeyValueType();
                iha.setQueryParameters( qpr );
                if ( pr.getQueryParameters() != null ) {
                    qpr.getQueryParameter().addAll( StreamSupport.stream( Spliterators.spliterator( pr.getQueryParameters().fields(), pr.getQueryParameters().size(), Spliterator.ORDERED ), false ).map(
                            x -> {
                                QueryParameterKeyValueType.QueryParameter n = new QueryParameterKeyValueType.QueryParameter();
                                n.setQueryKey(x.getKey());
                                n.setValue(x.getValue().asText());
                                return n;
                            }
                    ).collect( Collectors.toList() ) );
                }
                iha.setBody( pr.getBody() );
                break;
            }
            case SEND_TUPLE: {
                SendTuple st = (SendTuple) input;
                AlertRule.Actions.Action.SendTuple sta = new AlertRule.Actions.Action.SendTuple();
                action.setSendTuple( sta );
                sta.setSbUri( st.getUri() );
                sta.setInputStream( st.getStream() );
                FieldSubstitutionsType fs = new FieldSubstitutionsType();
                sta.setFieldSubstitutions( fs );
                // Same field-substitution handling as the publish cases: an empty container is
                // always attached, and it is filled only when fieldSubs is present.
                if ( st.getFieldSubs() != null ) {
                    fs.getField().addAll( StreamSupport.stream( Spliterators.spliterator( st.getFieldSubs().fields(), st.getFieldSubs().size(), Spliterator.ORDERED ), false ).map(
                            x -> {
                                FieldSubstitutionsType.Field n = new FieldSubstitutionsType.Field();
                                n.setId(x.getKey());
                                n.setValue(x.getValue().asText());
                                return n;
                            }
                    ).collect( Collectors.toList() ) );
                }
                break;
            }
            default:
                // An unrecognised type tag yields null instead of an action.
                return null;
        }
        return action;
    }

    /**
     * Map JAXB alert rule to REST type
     * @param srv the JAXB alertRule
     * @return alertRule object
     */
    public static com.melnodor.liveview.server.core.rest.models.AlertRule alertRules2json(AlertRule srv ) {
        // The mapper is used only for valueToTree, which turns the String-to-String maps collected
        // below into JSON object nodes.
        ObjectMapper om = new ObjectMapper();
        // Any rule whose type is not CRON_ALERT is treated as a query rule and rebuilt from its
        // query config. Cron rules carry only the cron string as their trigger.
        com.melnodor.liveview.server.core.rest.models.AlertRule alertRule =
               ( srv.getType() != AlertType.CRON_ALERT ? toTrigger( srv.getAlertQueryConfig()) : new AlertRuleCron().trigger( srv.getCronString() ) )
            .status( srv.getStatusMessage() )
            .description( srv.getDescription() )
            .message( srv.getMessageTemplate() )
            .name( srv.getName() )
            .severity( srv.getSeverity() )
            .quiescence( srv.getQuiescence() )
            .enabled( srv.isEnabled() )
            .owner( srv.getOwner() )
            .created( srv.getCreated().toGregorianCalendar().getTimeInMillis() )
            .lastUpdate( srv.getLastUpdated() == null ? null : srv.getLastUpdated().toGregorianCalendar().getTimeInMillis() )
            .id(srv.getGuid())
            .valid( srv.getStatus() == StatusType.VALID )
            .alertGroup( srv.getAlertGroup() )
            .actions( srv.getActions()==null ? new ArrayList<>() : srv.getActions().getAction().stream().map( action->{
                // The JAXB action is checked for each kind in a fixed order, and the first
                // non-null sub-element decides the REST subclass. An action with none of them set
                // aborts the whole conversion with a RuntimeException.
                ActionType at = null;
                if( action.getDeleteAlert() != null ) {
                    AlertRule.Actions.Action.DeleteAlert da = action.getDeleteAlert();
                    at = new DeleteQuery()
                                .table(da.getTable())
                                .predicate(da.getDeletePredicate())
                                .type(ActionType.TypeEnum.DELETE_QUERY);
                }
                else if ( action.getExecJava() != null ) {
                    AlertRule.Actions.Action.ExecJava da = action.getExecJava();
                    // The parameter list is collected into a map with Collectors.toMap. A repeated
                    // key therefore throws IllegalStateException, and a null value throws
                    // NullPointerException. The resulting map does not promise the original
                    // parameter order. A missing parameters element becomes an empty JSON object.
                    at = new ExecJava()
                                .className( da.getClazz() )
                                .parameters( da.getParameters()!=null ? om.valueToTree( da.getParameters().getParameter().stream().collect(Collectors.toMap(k -> k.getKey(), v -> v.getValue() )) ) : JsonNodeFactory.instance.objectNode() )
                                .type( ActionType.TypeEnum.EXEC_JAVA);
                }
                else if ( action.getExecOsCommand() != null ) {
                    AlertRule.Actions.Action.ExecOsCommand da = action.getExecOsCommand();
                    at = new ExecOs()
                                .command( da.getCommand() )
                                .type( ActionType.TypeEnum.EXEC_OS);
                }
                else if ( action.getLvPublishAlert() != null ) {
                    AlertRule.Actions.Action.LvPublishAlert da = action.getLvPublishAlert();
                    // Field substitutions are turned back into a JSON object keyed by id, with the
                    // same toMap rules on duplicate ids and null values as the parameters above.
                    at = new LvPublish()
                                .uri( da.getLvUri() )
                                .table( da.getTableName() )
                                .fieldSubs( da.getFieldSubstitutions()!=null ? om.valueToTree( da.getFieldSubstitutions().getField().stream().collect(Collectors.toMap(k -> k.getId(), v -> v.getValue() )) ) : JsonNodeFactory.instance.objectNode() )
                                .type( ActionType.TypeEnum.LV_PUBLISH);
                }
                else if ( action.getPublishAlert() != null ) {
                    AlertRule.Actions.Action.PublishAlert da = action.getPublishAlert();
                    at = new PublishAlert()
                                .recipient( da.getAlertRecipient() )
                                .key( da.getAlertKey() )
                                .message( da.getMessageTemplate() )
                                .fieldSubs( da.getFieldSubstitutions()!=null ? om.valueToTree( da.getFieldSubstitutions().getField().stream().collect(Collectors.toMap(k -> k.getId(), v -> v.getValue() )) ) : JsonNodeFactory.instance.objectNode() )
                                .type( ActionType.TypeEnum.PUBLISH_ALERT);
                }
                else if ( action.getSendEmail() != null ) {
                    AlertRule.Actions.Action.SendEmail da = action.getSendEmail();
                    at = new SendEmail()
                                .to( da.getTo() )
                                .cc(da.getCc())
                                .bcc( da.getBcc() )
                                .subject( da.getSubject() )
                                .body( da.getBody() )
                                .type( ActionType.TypeEnum.SEND_EMAIL);
                }
                else if ( action.getInvokeHTTP() != null ) {
                    AlertRule.Actions.Action.InvokeHTTP da = action.getInvokeHTTP();
                    // Headers and query parameters each become a JSON object keyed by their key; a
                    // missing element gives an empty object.
                    at = new InvokeHTTP()
                                .method(da.getMethod())
                                .URL(da.getURL())
                                .headers( da.getHeaders()!=null ? om.valueToTree( da.getHeaders().getHeader().stream().collect(Collectors.toMap(k -> k.getHeaderKey(), v -> v.getValue() )) ) : JsonNodeFactory.instance.objectNode() )
                                .queryParameters( da.getQueryParameters()!=null ? om.valueToTree( da.getQueryParameters().getQueryParameter().stream().collect(Collectors.toMap(k -> k.getQueryKey(), v -> v.getValue() )) ) : JsonNodeFactory.instance.objectNode() )
                                .body( da.getBody() )
                                .type( ActionType.TypeEnum.INVOKE_HTTP);
                }
                else if ( action.getSendTuple() != null ) {
                    AlertRule.Actions.Action.SendTuple da = action.getSendTuple();
                    at = new SendTuple()
                                .stream( da.getInputStream() )
                                .uri( da.getSbUri() )
                                .fieldSubs( da.getFieldSubstitutions()!=null ? om.valueToTree( da.getFieldSubstitutions().getField().stream().collect(Collectors.toMap(k -> k.getId(), v -> v.getValue() )) ) : JsonNodeFactory.instance.objectNode() )
                                .type( ActionType.TypeEnum.SEND_TUPLE);
                } else
                    throw new RuntimeException( "Unknown alert type action encountered while formatting alert rule for output" );
                // The fields common to every kind are applied after the kind-specific object is
                // built, mirroring how json2Action sets them before its switch.
                at.enabled( action.isEnabled() ).description( action.getDescription() );
                return at;
        } ).collect(Collectors.toList())  );
        return alertRule;
    }

    /**
     * Create AlertRuleQuery trigger from a JAXB queryConfig
     * @param alertQueryConfig the JAXB query configuration
     * @return trigger object
     */
    private static AlertRuleQuery toTrigger(Query alertQueryConfig) {
        // Wraps the JAXB query in a QueryConfig and reads the values back through it.
        QueryConfig queryConfig = new QueryConfig( alertQueryConfig );
        QueryTrigger qc = new QueryTrigger();
        qc.table( queryConfig.getTable() );
        qc.query(queryConfig.getQuery());
        // False becomes null here, and so does a non-LIVE type on the next line, so these
        // properties are left unset on the REST trigger rather than given explicit defaults.
        qc.includeInternal( queryConfig.getIncludeInternal() ? true : null );
        qc.type( queryConfig.getQueryType() == LiveViewQueryType.CONTINUOUS ? null : QueryTrigger.TypeEnum.LIVE );
        return new AlertRuleQuery().trigger( qc );
    }

}
