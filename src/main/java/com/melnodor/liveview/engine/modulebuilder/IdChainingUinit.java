/*
 * Picks one of three templates from the number and type of keys in a field chain, and maps the
 * chain's target field and key entries to keywords written between "%" tags. getTemplate and build
 * both read fieldChain, so setFieldChain must be called first. getTemplate also needs
 * setTemplatename and caches the text it reads. build clears the mappings held by BaseModule and
 * then refills them.
 */
package com.melnodor.liveview.engine.modulebuilder;

import com.melnodor.sb.NullValueException;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleException;
import com.melnodor.sb.operator.ResourceNotFoundException;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;

/**
 * Builds the field-chain mappings. The output file name is the same one IdChainingModule uses.
 */
public class IdChainingUinit extends BaseModule {

    private String template = null;
    private String templatename = null;
    /**
     * Must be set before getTemplate or build, since both read it directly.
     */
    private Tuple fieldChain = null;

    public IdChainingUinit(Resource resource) {
        super(resource);
        // Keywords in this template are written as %Key0% rather than $Key0$.
        super.setLeftKeyTag("%");
        super.setRightKeyTag("%");
    }

    @Override
    protected String getTemplate() throws ResourceNotFoundException, IOException, StreamBaseException {
        if (null == template) {
            int keySize = fieldChain.getList("Keys").size();
            if (1 == keySize) {
                // The type comes from the first entry of the first key list.
                String keyType = ((List<Tuple>) fieldChain.getList("Keys").get(0)).get(0).getString("type");
                // A null type throws here, while IdChainingModule adds no suffix in that case.
                if (null != keyType) {
                    if ("string".equals(keyType)) {
                        templatename = templatename + "_3.template";
                    } else if ("int".equals(keyType) || "long".equals(keyType)) {
                        templatename = templatename + "_2.template";
                    } else
                        throw new TupleException("Invalid id mapping key type.");
                } else
                    throw new TupleException("Invalid id mapping key type.");
            } else if (1 < keySize) {
                // Two or more keys always give "_1"; there is no "_1_1" choice here.
                templatename = templatename + "_1.template";
            } else
                throw new TupleException("Invalid number of id mapping keys : " + keySize + ", should greater than 1");
            // Read only once; later calls return the cached text.
            template = readTemplateAsString(templatename);
        }
        return template;
    }

    public void setTemplatename(String templatename) {
        this.templatename = templatename;
    }

    public void setFieldChain(Tuple fieldChain) throws NullValueException, TupleException {
        this.fieldChain = fieldChain;
    }

    /**
     * Always returns null.
     */
    public String getIDLookup() throws NullValueException, TupleException {
        return null;
    }

    /**
     * Always returns null.
     */
    public String getFilter() throws NullValueException, TupleException {
        return null;
    }

    public void build() throws NullValueException, TupleException {
        super.clearMapping();
        Tuple targetField = fieldChain.getTuple("TargetField");
        String fieldname = targetField.getString("value");
        super.addMapping("Key0", fieldname);
        // CQSInternalID is mapped as long, whatever type TargetField declares.
        if ("CQSInternalID".equals(fieldname))
            super.addMapping("Key0_type", "long");
        else
            super.addMapping("Key0_type", targetField.getString("type"));
        Iterator<List<Tuple>> it = fieldChain.getList("Keys").iterator();
        Iterator<Tuple> it2 = null;
        Tuple tuple = null;
        // Unlike IdChainingModule, every entry is mapped, including those whose value is the text
        // "null".
        while (it.hasNext()) {
            it2 = it.next().iterator();
            while (it2.hasNext()) {
                tuple = it2.next();
                // For a tuple {name Key1, value Symbol, type string} this adds Key1=Symbol and
                // Key1_type=string.
                super.addMapping(tuple.getString("name"), tuple.getString("value"));
                super.addMapping(tuple.getString("name") + "_type", tuple.getString("type"));
            }
        }
    }

    @Override
    public String filename() {
        return "IdChainingModule.sbapp";
    }

}
