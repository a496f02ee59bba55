/*
 * Fills two template keys: whether the processor is event driven, and a boolean expression that is
 * true when any non-key field of the data schema is not null. The data schema is fixed at
 * construction. The template is loaded once per instance.
 */
package com.melnodor.liveview.engine.modulebuilder;

import com.melnodor.sb.NullValueException;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleException;
import com.melnodor.sb.operator.ResourceNotFoundException;
import com.melnodor.sb.util.Msg;

import java.io.IOException;
import java.util.List;

public class ContUpdateProcessor extends BaseModule
{
	private String template = null;
	private static final String IS_EVENT_DRIVEN = "IS_EVENT_DRIVEN";
	private static final String TABLE_FIELDS_NULL_EXPR = "TABLE_FIELDS_NULL_EXPR";
	
	private boolean isEventDriven = true;
	
	public void setIsEventDriven(boolean isEventDriven)
	{
		this.isEventDriven = isEventDriven;
	}
	
	private final List<Tuple> dataSchema;
	
	public ContUpdateProcessor(Resource resource, List<Tuple> dataSchema)
	{
		super(resource);
		this.dataSchema = dataSchema;
	}

	public void setTemplatename(String template) throws ResourceNotFoundException, IOException, StreamBaseException 
	{
		// Per instance, unlike CQInterfacesModule: only the first call on this object reads a
		// template.
		if (null == this.template) 
		{
			this.template = readTemplateAsString(template);
		}
	}

	@Override
	public String getTemplate() 
	{
		return template;
	}

	public void build() throws NullValueException, TupleException 
	{
		super.clearMapping();
		super.addMapping(IS_EVENT_DRIVEN, isEventDriven());
		
		// For fields Sym (key), Qty and Price, this builds "(notnull(Qty) || notnull(Price))".
		String expr = "(";
		for(Tuple t: dataSchema)
		{
			String name = t.getString("Fieldname");
			if(t.getBoolean("IsPrimaryKey")) continue;
			// After the first term the text is longer than "(", so the separator goes only before
			// the second and later terms.
			if(expr.length()>2)
			{
				expr += " || ";
			}
			expr += Msg.format("notnull({0})", new Object[]{name});
		}
		// If every field is a key field, no term is added and the expression becomes "(true)".
		if(expr.equals("(")) expr += "true";
		expr += ")";
		
		super.addMapping(TABLE_FIELDS_NULL_EXPR, expr);
	}
	
	public String isEventDriven()
	{
		return (isEventDriven?"true":"false");
	}

	@Override
	public String filename()
	{
		return "ContUpdateProcessor.sbapp";
	}
}
