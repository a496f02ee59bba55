/*
 * Checks import records, held as arrays of strings, by unmarshalling a serialized workspace or
 * alert rule from one column and comparing its GUID and owner with the record's key columns. Each
 * mismatch is logged through the caller's logger and counted. The class also turns blobs and
 * streams into single-line Base64 text and back.
 */
package com.melnodor.liveview.server.util;

import com.melnodor.liveview.client.LiveViewException;
import com.melnodor.liveview.internal.protocol.jaxb.AlertRule;
import com.melnodor.liveview.internal.protocol.jaxb.WorkspaceJAXBObject;
import com.melnodor.liveview.server.core.LiveViewServer;
import com.melnodor.sb.util.Base64;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.sql.Blob;
import java.sql.SQLException;
import java.util.Arrays;

import org.slf4j.Logger;

public class LVImportExportUtil {
	
	public static int indexGUID = 0;
	public static int indexID = 1;
	public static int indexUser = 2;
	/**
	 * Alert and workspace records both keep their payload in column 3, so these constants describe
	 * two record layouts.
	 */
	public static int indexAlertRule = 3;
	public static int indexWorkspaceMetadata = 3;
	public static int indexWorkspaceBlob = 4;
	
	public static int checkHorizontalConsistencyOfWorkspaces(String[] record, int indexForWorkspaceMetadata, int indexForGUID, int indexForID, int indexForAuthor, Logger loggerFromCaller, int recordSerial, String publicLoggedName)
			throws LiveViewException {
		
		// Unmarshalling runs before any check, so a LiveViewException from a malformed payload
		// reaches the caller instead of being counted.
		WorkspaceJAXBObject ws = getWorkspace(record[indexForWorkspaceMetadata]);
		String recordGUID = record[indexForGUID];
		String user = record[indexForAuthor];

		int noOfErrors = 0;
		if (ws == null) {
			loggerFromCaller.error(String.format("%s RECORD %s: Workspace metadata can not be null", publicLoggedName, recordSerial));
			noOfErrors++;
			// Returns at once, because every later check reads from ws.
			return noOfErrors;
		}

		if (ws.getGuid() == null) {
			loggerFromCaller.error(String.format("%s RECORD %s: Workspace metadata GUID can not be null", publicLoggedName, recordSerial));
			noOfErrors++;
		}

		// A null metadata GUID fails here too, since equalsIgnoreCase(null) is false. For example,
		// a null GUID with a matching creator returns 2. The record's GUID column must not be
		// null.
		if (!recordGUID.equalsIgnoreCase(ws.getGuid())) {
			loggerFromCaller.error(String.format("%s RECORD %s: GUID Key Mismatch - Workspace metadata GUID=%s, key=%s", publicLoggedName, recordSerial, ws.getGuid(), recordGUID));
			noOfErrors++;
		}

		// The GUID is compared ignoring case, but the owner is compared exactly. A null creator
		// skips this check.
		if (ws.getCreator() != null && !ws.getCreator().equals(user)) {
			loggerFromCaller.error(String.format("%s RECORD %s: Owner Mismatch - Workspace metadata Owner=%s, key=%s", publicLoggedName, recordSerial, ws.getCreator(), user));
			noOfErrors++;
		}

		return noOfErrors;
	}

	public static int checkHorizontalConsistencyOfAlerts(String[] record, int indexForAlertRule, int indexForGUID, int indexForID, int indexForAuthor, Logger loggerFromCaller, int recordSerial, String publicLoggedName)
			throws LiveViewException {
		
		AlertRule ar = getAlertRule(record[indexForAlertRule]);
		String recordGUID = record[indexForGUID];
		String user = record[indexForAuthor];

		int noOfErrors = 0;
		if (ar == null) {
			loggerFromCaller.error(String.format("%s RECORD %s: AlertRule can not be null", publicLoggedName, recordSerial));
			noOfErrors++;
			return noOfErrors;
		}

		if (ar.getGuid() == null) {
			loggerFromCaller.error(String.format("%s RECORD %s: AlertRule GUID can not be null", publicLoggedName, recordSerial));
			noOfErrors++;
		}

		// As with workspaces, a null rule GUID is counted twice, once above and once here.
		if (!recordGUID.equalsIgnoreCase(ar.getGuid())) {
			loggerFromCaller.error(String.format("%s RECORD %s: GUID Key Mismatch - AlertRule GUID=%s, key=%s", publicLoggedName, recordSerial, ar.getGuid(), recordGUID));
			noOfErrors++;
		}

		if (ar.getOwner() != null && !ar.getOwner().equals(user)) {
			loggerFromCaller.error(String.format("%s RECORD %s: Owner Mismatch - AlertRule Owner=%s, key=%s", publicLoggedName, recordSerial, ar.getOwner(), user));
			noOfErrors++;
		}

		return noOfErrors;
	}
	
	private static AlertRule getAlertRule(String serializedAlertRule) throws LiveViewException {
		
		return LiveViewServer.unMarshallAlertRule(serializedAlertRule);
		
	}

	private static WorkspaceJAXBObject getWorkspace(String serializedWorkSpaceMetadata) throws LiveViewException {
		
		return LiveViewServer.unMarshallWorkSpace(serializedWorkSpaceMetadata);
		
	}
	
	public static String blobToBase64String(Blob blob) throws SQLException, IOException {

		InputStream blobStream = blob.getBinaryStream();
		// 9: encode without line breaks
		Base64.InputStream base64Stream = new Base64.InputStream(new BufferedInputStream(blobStream), 9);
		// The raw blob length is passed only so the text buffer can be sized.
		return getSerializedStringData(base64Stream, blob.length());
	}
	
	public static InputStream base64StringToInputStreamForBlob(String s) throws IOException {
		// Base64 text is ASCII, so its UTF-8 bytes match its characters one for one.
		byte[] bytes = s.getBytes("UTF-8");
		bytes = Base64.decode(bytes, 0, bytes.length);
		return new ByteArrayInputStream(bytes);
	}
	
	public static String InputStreamToBase64String(InputStream stream) throws UnsupportedEncodingException, IOException {

		// available() may be lower than the real length, even 0. The buffer then starts small and
		// grows in the read loop.
		int length = stream.available();
		// 9: encode without line breaks
		Base64.InputStream base64Stream = new Base64.InputStream(stream, 9);
		return getSerializedStringData(base64Stream, length);
	}

	private static String getSerializedStringData(Base64.InputStream base64Stream, long length) throws IOException {

		try {
			// Base64 turns every 3 bytes into 4 characters, so 1.4 times the input usually covers
			// the output. For example, 3000 bytes get a 4200-byte buffer for 4000 characters.
			byte[] buffer = new byte[(int) (length * 1.4)];
			int numBytes;
			int offset = 0;
			while (true) {
				// the initial size is only an estimate; keep room for a full chunk
				if (buffer.length - offset < 4096)
					buffer = Arrays.copyOf(buffer, Math.max(buffer.length * 2, offset + 4096));
				// Each read asks for up to 4096 bytes, and the check above guarantees that much
				// room. A negative count marks the end of the stream.
				if ((numBytes = base64Stream.read(buffer, offset, 4096)) < 0)
					break;
				offset += numBytes;
			}

			return new String(buffer, 0, offset, "UTF-8");

		} finally {
			base64Stream.close();
		}
	}
}
