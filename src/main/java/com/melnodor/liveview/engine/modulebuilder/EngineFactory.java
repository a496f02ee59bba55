/*
 * Generates fragments for a module whose engine runs either as one instance or as a set of shards.
 * parallelMode decides both the multiplicity element and the five input bindings. In multiple
 * mode, DataIn is dispatched numerically on int(_ShardID) and the other four inputs are broadcast
 * to every shard. build clears the mappings, then records the multiplicity, the dispatch inputs
 * and the snapshot count under their keys. getTemplate reads the template on first use from
 * templatename and caches it, so setTemplatename must be called before that and later name changes
 * trigger no reload.
 */
package com.melnodor.liveview.engine.modulebuilder;

import com.melnodor.sb.NullValueException;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.TupleException;
import com.melnodor.sb.operator.ResourceNotFoundException;

import java.io.IOException;

public class EngineFactory extends BaseModule
{
	public static final int PARALLEL_SINGAL = 0; 
	public static final int PARALLEL_MULTIPLE = 1;
	private static final String MULTIPLICITY="MULTIPLICITY";
	private static final String DISPATCH="DISPATCH";
	private static final String NUMBER_OF_CONCURRENT_SNAPS="NUMBER_OF_CONCURRENT_SNAPS";
	private String template = null;
	private String templatename = null;

	/**
	 * Defaults to sharded mode when setParallelMode is never called.
	 */
	private int parallelMode = PARALLEL_MULTIPLE;
	
	/**
	 * Boxed so that build can call toString on it; when the setter is never called, the recorded
	 * value is "0".
	 */
	private Integer NumberOfConcurrentSnaps = 0;
	
	public EngineFactory(Resource resource) {
		super(resource);
	}

	@Override
	protected String getTemplate() throws ResourceNotFoundException, IOException, StreamBaseException {
		// Reads the template once; every later call returns the cached text.
		if(null == this.template) {
			this.template = this.readTemplateAsString(this.templatename);
		}
		return this.template;
	}

	public void setTemplatename(String templatename) {
		this.templatename = templatename;
	}
	
	public void setParallelMode(int parallelMode) throws NullValueException, TupleException {
		this.parallelMode = parallelMode;
	}
	
	public void setNumberOfConcurrentSnaps(int NumberOfConcurrentSnaps) throws NullValueException, TupleException {
		this.NumberOfConcurrentSnaps = NumberOfConcurrentSnaps;
	}
	
	public String getMultiplicity() throws NullValueException, TupleException {
		StringBuffer sb = new StringBuffer();
		
		// A parallelMode other than the two constants matches no case and yields an empty string.
		switch(this.parallelMode) {
			case PARALLEL_SINGAL:
				sb.append("            <multiplicity type=\"single\"/>");
				break;
			case PARALLEL_MULTIPLE:
				sb.append("            <multiplicity number=\"${SHARDS}\" type=\"concrete\"/>");
				break;
		}
		
		return sb.toString();
	}
	
	public String getDispatch() throws NullValueException, TupleException {
		StringBuffer sb = new StringBuffer();
		
		// Both branches bind the same names, ports and streams and differ only in the dispatch
		// attributes, so the two lists must change together.
		switch(this.parallelMode) {
			case PARALLEL_SINGAL:
				sb.append("            <input name=\"DataIn\" port=\"1\" stream=\"out:SingleOrMultipleUpdate_1\"/>");
				sb.append("            <input name=\"BrocastDataIn\" port=\"2\" stream=\"out:SingleOrMultipleUpdate_2\"/>");
				sb.append("            <input name=\"OneSecondTimer\" port=\"3\" stream=\"OneSecondTimer\"/>");
				sb.append("            <input name=\"TableInitializationIn\" port=\"4\" stream=\"TableInitializationIn\"/>");
				sb.append("            <input name=\"ServerStatus\" port=\"5\" stream=\"ServerStatus\"/>");
				break;
			case PARALLEL_MULTIPLE:
				sb.append("            <input dispatch=\"numerical\" key=\"(int(_ShardID))\" name=\"DataIn\" port=\"1\" stream=\"out:SingleOrMultipleUpdate_1\"/>");
				sb.append("            <input dispatch=\"broadcast\" name=\"BrocastDataIn\" port=\"2\" stream=\"out:SingleOrMultipleUpdate_2\"/>");
				sb.append("            <input dispatch=\"broadcast\" name=\"OneSecondTimer\" port=\"3\" stream=\"OneSecondTimer\"/>");
				sb.append("            <input dispatch=\"broadcast\" name=\"TableInitializationIn\" port=\"4\" stream=\"TableInitializationIn\"/>");
				sb.append("            <input dispatch=\"broadcast\" name=\"ServerStatus\" port=\"5\" stream=\"ServerStatus\"/>");
				break;
		}
		
		return sb.toString();
	}

	public void build() throws NullValueException, TupleException {
		// Clearing first means a repeated build replaces the three entries rather than adding to
		// them.
		super.clearMapping();
		super.addMapping(MULTIPLICITY, getMultiplicity());
		super.addMapping(DISPATCH, getDispatch());
		super.addMapping(NUMBER_OF_CONCURRENT_SNAPS, this.NumberOfConcurrentSnaps.toString());
	}	
    @Override
    public String filename() {
		return "EngineFactory.sbapp";
	}
}
