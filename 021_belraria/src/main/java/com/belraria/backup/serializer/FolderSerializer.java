/*
 * Backs up folders together with the backup ID of their parent folder, and rebuilds the parent
 * links on restore whatever order the folders arrive in. serialize checks the type and builds the
 * JSON through serializeData, which writes the base fields and then the parent ID. deSerialize
 * keeps each folder it restores in serializedFolders. A child whose parent is not there yet is
 * queued in pendingRelations under the parent's backup ID, and fixPendingRelations links the
 * queued children when that parent is restored. Both maps live on the instance, so links resolve
 * only among folders restored by the same serializer.
 */
package com.belraria.backup.serializer;

import com.belraria.accounts.ActiveRecordFolderSerializer;
import com.belraria.oasis.activerecord.ActiveRecordBase;
import com.belraria.oasis.activerecord.ActiveRecordException;
import com.belraria.oasis.activerecord.Annotation;
import com.belraria.oasis.activerecord.Batch;
import com.belraria.oasis.util.DebugLogger;
import com.belraria.pim.Folder;

import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONWriter;

public class FolderSerializer extends ActiveRecordFolderSerializer {

	public FolderSerializer(SerializedInfo info) {
		super(info);
	}

	private final DebugLogger logger = DebugLogger.getLogger("FolderSerializer");
	
	@Override
	public <T extends ActiveRecordBase> SerializedInfo.Data serialize(T arbase) throws ActiveRecordException
	{
		if (!(arbase instanceof com.belraria.pim.Folder))
			throw new ActiveRecordException(getClass(), "Invalid serializer");
		try
		{
			SerializedInfo.Data info = new SerializedInfo.Data();

			// Serialize the data
			info.serializedData = serializeData(arbase);
			info.backupID = ((Annotation.Backup) arbase).getBackupID();
			info.id = arbase.getId();
			info.type = getClassType(arbase);
			return info;

		} catch (Exception ex)
		{
			// Any failure returns null instead of throwing, so callers get null for a folder that
			// could not be written.
			return null;
		}
	}	

	// ////////////////////////////////////////////////////////////////////////////////////////////
	// Serialize data
	// ////////////////////////////////////////////////////////////////////////////////////////////
	
	private <T extends ActiveRecordBase> String serializeData(T arbase) throws ActiveRecordException
	{
		JSONWriter jwriter = null;
		Writer writer = new StringWriter();
		try
		{
			jwriter = new JSONWriter(writer).object();

			serializeData(jwriter, arbase);
			serializeBasicRelations(jwriter, arbase);

			jwriter.endObject();
			return writer.toString();
		} catch (Exception ex)
		{
			// The full exception goes to the log, while the thrown exception carries only a
			// generic message.
			logger.severe("Error in serializing", ex);
			throw new ActiveRecordException(getClass(), "Error in serializing");
		}
	}

	protected <T extends ActiveRecordBase> void serializeBasicRelations(JSONWriter jwriter, T arbase)
			throws ActiveRecordException, JSONException
	{
		Folder folder = (Folder)arbase;
		Folder parent = folder.getParent();
		// A root folder has no parent and gets no "parent" key; deSerialize then reads 0 and skips
		// linking.
		if (parent != null)
		{
			jwriter.key("parent");
			jwriter.value(parent.getBackupID());
		}
	}

	// ////////////////////////////////////////////////////////////////////////////////////////////
	// De Serialize data
	// ////////////////////////////////////////////////////////////////////////////////////////////
	
	private Map<Long, List<Long>> pendingRelations = new HashMap<Long, List<Long>>();
	/**
	 * Folders restored so far, by backup ID; pendingRelations above maps a parent's backup ID to
	 * the child IDs waiting for that parent.
	 */
	private Map<Long, Folder> serializedFolders = new HashMap<Long, Folder>();

	@Override
	public ActiveRecordBase deSerialize(Batch b, Class<?> c, JSONObject data) throws Exception
	{
		Folder folder = (Folder) super.deSerialize(b, c, data);
		// Link parent
		long parentid = data.optLong("parent");
		if (parentid != 0)
		{
			Folder parent = serializedFolders.get(parentid);
			if (parent != null)
				folder.getParentField().set(parent);
			else
			{
				// Add to pending list
				List<Long> pendingFolders = pendingRelations.get(parentid);
				if (pendingFolders == null)
				{
					pendingFolders = new ArrayList<Long>();
					pendingRelations.put(parentid, pendingFolders);
				}
				// The child's ID is taken from the "backupID" field of its JSON, and
				// fixPendingRelations later looks the child up in serializedFolders by this value.
				pendingFolders.add(data.optLong("backupID"));
				
				logger.warning("Cannot find the parent folder - add to pending list");
			}
		}
		// The folder is registered before fixPendingRelations runs. Example: child 7 with parent 3
		// arrives first and is queued as 3 → [7]; when folder 3 arrives, 7 is already in
		// serializedFolders and gets 3 as its parent.
		serializedFolders.put(folder.getBackupID(), folder);
		fixPendingRelations(b, folder);
		completeDeSerialization();
		return folder;
	}

	private void fixPendingRelations(Batch b, Folder folder) throws ActiveRecordException
	{
		// Each queued child was stored in serializedFolders by its own deSerialize call before
		// this parent arrived.
		List<Long> dependentFolders = pendingRelations.get(folder.getBackupID());
		if (dependentFolders != null)
		{
			for (Long l : dependentFolders)
			{
				Folder f = serializedFolders.get(l);
				f.getParentField().set(b,folder);				
			}
		}
	}
	
	 /**
	  * Called by the garbage collector before it reclaims the instance; drops both restore maps.
	  */
	 @Override
	 public void finalize()
	 {
		 pendingRelations = null;
		 serializedFolders = null;
	 } 
}
