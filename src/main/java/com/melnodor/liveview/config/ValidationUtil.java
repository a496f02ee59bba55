/*
 * Helpers for validating LiveView configuration, covering five areas: reflective property copying,
 * conversion between ids and .lvconf or .yml file names, folder listing, lookup and creation, and
 * building schemas that end in a fixed set of tail fields. The folder lookups all build on two
 * FileFilter listings, one matching a name suffix and one matching directories.
 * createSchemaFromFieldTypeList reads the static FieldType descriptors set up by the static
 * initializers, which run when the class loads. getSBDConfXSD loads an XSD from the system class
 * loader.
 */
package com.melnodor.liveview.config;

import com.melnodor.liveview.config.model.lvconf.FieldType;
import com.melnodor.liveview.internal.protocol.jaxb.DataTypeType;
import com.melnodor.liveview.internal.protocol.jaxb.TypedFieldType;
import org.apache.commons.io.FileUtils;
import com.melnodor.sb.Schema;
import com.melnodor.sb.Schema.Field;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import javax.xml.transform.Source;
import javax.xml.transform.stream.StreamSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class ValidationUtil {
    private final static Logger LOG = LoggerFactory.getLogger(ValidationUtil.class);

    /**
     * Copies every property of the source object onto the target object by pairing each
     * setter of the target (except setRef) with the matching getter of the source.
     * 
     * @param from
     *            source object
     * @param to
     *            target object
     * @throws RuntimeException
     *             when anything goes wrong
     */
    static final void reflectCopy(Object from, Object to) {
        // getMethods returns public methods only, inherited ones included, so each public setX on
        // the target is paired with a getX on the source. A property exposed only through an isX
        // getter has no matching getX, so it lands in the NoSuchMethodException branch.
        for (Method setMethod : to.getClass().getMethods()) {
            if (setMethod.getName().startsWith("set") && !setMethod.getName().equals("setRef")) {
                String getter = null;
                try {
                	// For setName the getter becomes getName. The getter's return value is passed
                	// as the setter's single argument.
                	getter = "get"+setMethod.getName().substring(3);
                    setMethod.invoke(to, from.getClass().getMethod(getter).invoke(from));
                } catch (IllegalArgumentException e) {
                    throw new RuntimeException(e);
                } catch (SecurityException e) {
                    throw new RuntimeException(e);
                } catch (IllegalAccessException e) {
                    throw new RuntimeException(e);
                } catch (InvocationTargetException e) {
                    throw new RuntimeException(e);
                } catch (NoSuchMethodException e) {
                    // A missing getter is only logged, so the copy goes on with the remaining
                    // setters; every other reflection failure stops the copy with a
                    // RuntimeException.
                    LOG.warn("Getter method not found "+getter+" on object "+from.getClass().getName());
                }
            }
        }
    }

    static CharSequence getAsCharSequence(File app) throws IOException {
        // With no charset given, FileUtils decodes the file using the platform default encoding.
        String s = FileUtils.readFileToString(app);
        return s;
    }

    public static String getIdFromFilename(String filename) {
        // String.replace removes every occurrence, not only a trailing one, so "orders.lvconf"
        // gives "orders" and "a.lvconf.lvconf" gives "a".
        return filename.replace(".lvconf", "");
    }

    public static String getIdFromYmlFilename(String filename) {
        return filename.replace(".yml", "");
    }

    public static String addYmlSuffixToFiles(String fileId) {
        // Inverse of getIdFromYmlFilename: "orders" becomes "orders.yml".
        return fileId + "." + "yml";
    }

    public static String addLvConfSuffixToFiles(String fileId) {
        return fileId + "." + "lvconf";
    }

    static File[] getFilesFromFolderWithSuffix(File folder, final String suffix) {
        return folder.listFiles(new FileFilter() {
            public boolean accept(File pathname) {
                // The match is case-sensitive and checks the name only, so "a.YML" is skipped and
                // a directory named "x.yml" is kept. File.listFiles returns null when the folder
                // is not a readable directory.
                return pathname.getName().endsWith("." + suffix);
            }
        });
    }

    static File[] getFilesFromFolder(File folder) {
        // Same result as getLvConfFilesFromFolder.
        return getFilesFromFolderWithSuffix(folder, "lvconf");
    }

    static File[] getYmlFilesFromFolder(File folder) {
        return getFilesFromFolderWithSuffix(folder, "yml");
    }

    static File[] getLvConfFilesFromFolder(File folder) {
        return getFilesFromFolderWithSuffix(folder, "lvconf");
    }

    static File getYmlFileFromFolder(File folder, String fileName) {
        File[] ymlFiles = ValidationUtil.getYmlFilesFromFolder(folder);
        for (File f : ymlFiles) {
            // fileName must include the suffix, because listed names such as "orders.yml" are
            // compared whole.
            if (f.getName().equals(fileName)) {
                return f;
            }
        }
        return null;
    }
    
    static File getLvConfFileFromFolder(File folder, String fileName) {
        File[] lvFiles = ValidationUtil.getLvConfFilesFromFolder(folder);
        for (File f : lvFiles) {
            // As in getYmlFileFromFolder, the match is an exact, case-sensitive comparison of the
            // full name with its suffix.
            if (f.getName().equals(fileName)) {
                return f;
            }
        }
        return null;
    }

    static File getSubFolderFromFolder(File folder, String subFolderName) {
        File[] subFolders = ValidationUtil.getSubFoldersFromFolder(folder);
        // A null listing, from a missing or unreadable folder, is reported as not found rather
        // than iterated.
        if (subFolders == null) {
            return null;
        }
        for (File f : subFolders) {
            if (f.getName().equals(subFolderName)) {
                return f;
            }
        }
        return null;
    }

    static File getOrCreateSubFolderInFolder(File parentFolder, String subFolderName) {
        // Only directories are returned by the lookup, so an existing subfolder is reused and
        // nothing is created for it.
        File folder = getSubFolderFromFolder(parentFolder, subFolderName);
        if (folder == null) {
            folder = FileUtils.getFile(parentFolder, subFolderName);
            // mkdirs also creates any missing parent directories of the path.
            folder.mkdirs();
        }
        return folder;
    }

	static File getOrCreateFolder(
			File parentFolder,
			String subFolderName) {
		// Same steps as getOrCreateSubFolderInFolder.
		File folder = getSubFolderFromFolder(parentFolder, subFolderName);
		if (folder == null) {
			folder = FileUtils.getFile(parentFolder,subFolderName);
			folder.mkdirs();
		}
		return folder;
	}
    

    static File[] getSubFoldersFromFolder(File folder) {
        return folder.listFiles(new FileFilter() {
            public boolean accept(File pathname) {
                return pathname.isDirectory();
            }
        });
    }
    
    // /////////////////////////////////////////////////////////////////////
    // STANDARD TAIL FIELDS OF LIVERVIEW SCHEMAS
    static final FieldType PublisherID = new FieldType();
    static {
        // Each descriptor is filled in by the static initializer that follows it, before any
        // static method can read its name or type.
        PublisherID.setName("PublisherID");
        PublisherID.setType(DataTypeType.STRING);
        PublisherID.setDescription("A unique identifier for each publisher");
    }

    static final FieldType PublisherSN = new FieldType();
    static {
        PublisherSN.setName("PublisherSN");
        PublisherSN.setType(DataTypeType.LONG);
        PublisherSN.setDescription("A monotonically increasing sequence number wrt each PublisherID");
    }

    static final FieldType CQSConnectionID = new FieldType();
    static {
        CQSConnectionID.setName("CQSConnectionID");
        CQSConnectionID.setType(DataTypeType.STRING);
        CQSConnectionID.setDescription("A unique string that identifies the connection");
    }

    static final FieldType CQSInternalID = new FieldType();
    static {
        CQSInternalID.setName("CQSInternalID");
        CQSInternalID.setType(DataTypeType.LONG);
        CQSInternalID.setDescription("An internal primary key");
    }

    static final FieldType CQSReferredCount = new FieldType();
    static {
        CQSReferredCount.setName("CQSReferredCount");
        CQSReferredCount.setType(DataTypeType.LONG);
        CQSReferredCount.setDescription("An internal reference count. Zero means deleted.");
    }

    static final FieldType CQSSequenceNumber = new FieldType();
    static {
        CQSSequenceNumber.setName("CQSSequenceNumber");
        CQSSequenceNumber.setType(DataTypeType.LONG);
        CQSSequenceNumber.setDescription("An internal monotonically increasing sequence number per table");
    }

    static final FieldType CQSDataUpdatePredicate = new FieldType();
    static {
        CQSDataUpdatePredicate.setName("CQSDataUpdatePredicate");
        CQSDataUpdatePredicate.setType(DataTypeType.STRING);
        CQSDataUpdatePredicate.setDescription("RFU. Should be null.");
    }

    static final FieldType CQSDelete = new FieldType();
    static {
        CQSDelete.setName("CQSDelete");
        CQSDelete.setType(DataTypeType.BOOL);
        CQSDelete.setDescription("When set to true, means delete operation.");
    }

    static final FieldType CQSErrorCode = new FieldType();
    static {
        CQSErrorCode.setName("CQSErrorCode");
        CQSErrorCode.setType(DataTypeType.INT);
        CQSErrorCode.setDescription("Operation error code. Null or zero means no error.");
    }

    static final FieldType _DueTime = new FieldType();
    static {
        _DueTime.setName("_DueTime");
        _DueTime.setType(DataTypeType.LONG);
    }

    static final FieldType _ArrivalTime = new FieldType();
    static {
        _ArrivalTime.setName("_ArrivalTime");
        _ArrivalTime.setType(DataTypeType.LONG);
    }

    /**
     * Create a schema given the list of user-defined fields
     */
    /*
     * Dots in the schema name are replaced by underscores.
     */
    public static Schema createSchemaFromFieldTypeList(
            String schemaName,
            boolean includeInternal,
            List<TypedFieldType> fieldList) {
        // Output order is fixed: user fields in list order, then an optional CQSInternalID, then
        // five tail fields.
        List<Field> fields = new ArrayList<Field>();
        boolean seenCQSInternalId = false;
        for (TypedFieldType ft : fieldList) {
            String fieldName = ft.getName();
            // CQSInternalID is tracked only when internal fields are wanted, so a user-defined
            // field of that name is not added a second time.
            if (includeInternal && fieldName.equals(ValidationUtil.CQSInternalID.getName())) {
                seenCQSInternalId = true;
            }
            fields.add(new Field(
                    fieldName,
                    ExpressionValidator.getType(ft.getType())));
            // Only FieldType entries carry the ignore-case flag. Each flagged field gets a shadow
            // field named field_UpperCase of the same type, placed directly after it.
            if( includeInternal && ft instanceof FieldType && ((FieldType)ft).isIgnoreCase()) {
            	fields.add( new Field(
            			fieldName + "_UpperCase", 
                        ExpressionValidator.getType(ft.getType())));
            }
        }
        // Example with includeInternal true and user fields a, then b flagged ignore-case: a, b,
        // b_UpperCase, CQSInternalID, then the five tail fields, giving nine fields. With
        // includeInternal false the result is a, b and the five tail fields, giving seven.
        if (includeInternal && !seenCQSInternalId) {
            fields.add(new Field(
                    ValidationUtil.CQSInternalID.getName(),
                    ExpressionValidator.getType(ValidationUtil.CQSInternalID.getType())));
        }
        // The five tail fields below are appended whether or not includeInternal is set. The user
        // list is not checked for their names.
        fields.add(new Field(
                ValidationUtil.PublisherID.getName(),
                ExpressionValidator.getType(ValidationUtil.PublisherID.getType())));
        fields.add(new Field(
                ValidationUtil.PublisherSN.getName(),
                ExpressionValidator.getType(ValidationUtil.PublisherSN.getType())));
        fields.add(new Field(
                ValidationUtil.CQSReferredCount.getName(),
                ExpressionValidator.getType(ValidationUtil.CQSReferredCount.getType())));
        fields.add(new Field(
                ValidationUtil.CQSDataUpdatePredicate.getName(),
                ExpressionValidator.getType(ValidationUtil.CQSDataUpdatePredicate.getType())));
        fields.add(new Field(
                ValidationUtil.CQSDelete.getName(),
                ExpressionValidator.getType(ValidationUtil.CQSDelete.getType())));
        // Example: "sales.orders" becomes "sales_orders". A null name is passed through unchanged.
        return new Schema(schemaName == null ? null : schemaName.replace('.', '_'), fields);
    }

    public static Source getSBDConfXSD() {
        // The resource path is resolved against the system class loader, not the class loader of
        // this class.
        Source sources = new StreamSource(ClassLoader.getSystemResourceAsStream(
                "com/melnodor/sb/sbd/sbd.sbconf.xsd"));
        return sources;
    }
}
