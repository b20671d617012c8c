package com.belraria.backup.service;

import com.funambol.syncclient.spds.SyncException;
import com.funambol.syncclient.spds.engine.SyncItem;
import com.belraria.backup.BackupService;
import com.belraria.backup.constants.BREntry;
import com.belraria.backup.constants.BackupEntryMetaData;
import com.belraria.backup.data.BackupFileEntryMetaData;
import com.belraria.backup.data.BackupFileMetaDataDB;
import com.belraria.backup.data.BackupFileMetaDataDetails;
import com.belraria.backup.processor.BackupController;
import com.belraria.backup.util.BackupInformation;
import com.belraria.backup.util.BackupPayloadGenerator;
import com.belraria.backup.util.BackupRegistry;
import com.belraria.backup.util.FileOperations;
import com.belraria.luna.service.ServiceMessage;
import com.belraria.oasis.activerecord.ActiveRecord;
import com.belraria.oasis.activerecord.ActiveRecordException;
import com.belraria.oasis.activerecord.ActiveRecordSlice;
import com.belraria.oasis.activerecord.Batch;
import com.belraria.oasis.activerecord.Sql;
import com.belraria.oasis.activerecord.SqlFind;
import com.belraria.oasis.util.DebugLogger;
import com.belraria.oasis.util.PerfLogger;
import com.belraria.pim.Contact;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.zip.GZIPInputStream;

public class BackupFileDataSource implements BackupDataSource {

	  private List<BREntry> updatedItems = null;
	  private List<BREntry> newItems = null;
	  private List<BREntry> deletedItems = null;
	  private long dataTransfer=0;
	  private long maxData2Transfer=0;

	  private final DebugLogger logger = new DebugLogger(getClass());
	  private PerfLogger timer = null;
	  
	  private BackupController mController  = null;
	 
	  public BackupFileDataSource() {
		  logger.info("Creating file data source"); 
		  timer = new PerfLogger();
		  timer.start("BackupFileDataSource");
	  }

	  public BackupFileDataSource(BackupController controller) {
		  logger.info("Creating file data source"); 
		  timer = new PerfLogger();
		  timer.start("BackupFileDataSource");
		  mController = controller;
	  }
		
	  public synchronized void clearDataSource(){
		 
		logger.info("Clearing the datasource");
		updatedItems = new ArrayList<BREntry>();
		newItems = new ArrayList<BREntry>();
		deletedItems = new ArrayList<BREntry>();    			 
	  }
	  
	  private final String V1BACKUPSERVICE = "-";

	  private void processEntryInList(BackupFileMetaDataDB clientFileDB, File f, String service, String version , boolean isRegistry)
	  {
		    
		if(!f.isDirectory()){ //dont do anything for directories
		 try{			
				// for files, find the metadata, compare with the old list and 
				// find the new ones, update ones and deleted ones
				String fileKey = f.getAbsolutePath().replace('\\', '/');
				boolean inLastList = clientFileDB.recordExists(fileKey);
	
				if(inLastList){//check lastmodified dates
					
					BackupFileEntryMetaData fileMetaData = clientFileDB.getMetaData(fileKey);
					//check if changed
					if((f.lastModified()!= fileMetaData.getLastModified())||
							(f.length() != fileMetaData.getSize())){
						BREntry uEntry = new BREntry(BREntry.ENTRY_DS_FILE, BREntry.TYPE_FILE, fileKey,
								BREntry.ENTRYSTATE_UPDATED, service, version,isRegistry); //level is taken as 2
						updatedItems.add(uEntry);
						maxData2Transfer += f.length();
						
						logger.info("UPDATED: " + fileKey + ", length=" + f.length() +
								", last modified=" + f.lastModified() +
								"\nUPDATED -old: " +  fileKey +
								", length=" + fileMetaData.getSize() +
								", last modified=" + fileMetaData.getLastModified());
												
					}
					//Removing this entry from the delete list
					int j = deletedItems.indexOf(new BREntry(BREntry.ENTRY_DS_FILE, BREntry.TYPE_FILE_DELETE, fileKey, service, version, isRegistry));
					if(j>-1) deletedItems.remove(j);
				}
				else {//check if it is a new one
					//check if it is new one to add it to the backup list
					BREntry nEntry = new BREntry(BREntry.ENTRY_DS_FILE, BREntry.TYPE_FILE, fileKey,
							BREntry.ENTRYSTATE_NEW, service, version, isRegistry);
					newItems.add(nEntry);
					maxData2Transfer += f.length();						
					logger.info("NEW: " + fileKey + ", length=" + f.length() + ", modified=" + f.lastModified());
				}
		}
		catch(Exception ex){
			logger.severe("Error identifying the modified files ", ex);
		}
		}
		
	  }
	

	private void getRecursiveFiles(File parent, List<File> childFiles) {		
		if (parent.isDirectory()) {
			File fchilds[] = parent.listFiles();		
			for(File f :fchilds)
			if (f.isDirectory()) {
				getRecursiveFiles(f, childFiles );
			}
			else{
				childFiles.add(f);
			}
		}
	}
	
	/**
	 * load the registry. For each new file find the metadata and compare them
	 * against the entries stored in the database. also look for newly added or 
	 * deleted file entries and mark them accordingly.
	 */
	private void loadRegistryEntries(BackupFileMetaDataDB clientFileDB, boolean resume, boolean fullbackup){ 

		if(mController==null){
			logger.severe("Cannot find the controller");
			return;
		}
			
		BackupRegistry registry = mController.getRegistry();
		List<BackupRegistry.registryConfig> configList = null;
		try{
			configList = registry.getBackupAcknowlededEntries(mController.getService(),resume, fullbackup);
		}
		catch (Exception ex){
			logger.severe("Execption calculating the modified entries", ex);
			return;
		}
		
				
		//remove all the rejected files from the deleted items.
		//get the rejected list and remove everything - at this point, it could be that deletedItems
		//might have files that are part of the deleted path
		List<BackupRegistry.registryConfig> rejectedEntries = new ArrayList<BackupRegistry.registryConfig>(registry.getAllRegistryEntries());
		for(BackupRegistry.registryConfig config : configList){
			rejectedEntries.remove(config);
		}								
		List<BREntry> ignoreItems = new ArrayList<BREntry>();
		for(BREntry entry : deletedItems){
			for(BackupRegistry.registryConfig config : rejectedEntries){
				if(config.type == BackupRegistry.TYPE_DIRECTORY){ //directory entry
					String child = new File(entry.actualName).getAbsolutePath();
					String parent = new File (config.path).getAbsolutePath();
					
					if(child.startsWith(parent)){
						ignoreItems.add(entry);
						break;
					}
				}
				else{
					if(config.path.equals(entry.actualName)){
						ignoreItems.add(entry);
						break;
					}
				}
			}
		}
		deletedItems.removeAll(ignoreItems);
	    		
		//in this iteration find only the deleted entries
		for(BackupRegistry.registryConfig config : configList){
				
			File childFiles[] = null;
			
			if(config.markedForDeletion==1){
				if(config.type == BackupRegistry.TYPE_FILE){ //individual file
					BREntry entry = new BREntry(BREntry.ENTRY_DS_FILE, BREntry.TYPE_FILE_DELETE, 
					config.path, config.app,config.version,config.isRegistry);
					int j = deletedItems.indexOf(entry);
					if(j==-1)deletedItems.add(entry);
				}//individual file
				else{//Directory entry
					//for folders check every file to see if it exists then consider all the files for deletion
					//when recursive flag is off, it will delete all files under the given folder
					//when recursive flag is on, it will delete all the folder and files under the given path
					if(config.recursive == 1){ //delete files and all the subfolders (even if the contents are same)
						List<File> children = new ArrayList<File>();
						getRecursiveFiles(new File(config.path), children);
						for(File x :children){
							BREntry entry = new BREntry(BREntry.ENTRY_DS_FILE, BREntry.TYPE_FILE_DELETE, 
								x.getAbsolutePath(), config.app,config.version,config.isRegistry);
							int j = deletedItems.indexOf(entry);
							if(j==-1)deletedItems.add(entry);		
						}//for each child in the path
					}//recursive case
					else{ //only the files under the given folder
						File fdir = new File(config.path);
						if(fdir.exists() && fdir.isDirectory()){
							childFiles = fdir.listFiles();
							for(File f : childFiles){	
								BREntry entry = new BREntry(BREntry.ENTRY_DS_FILE, BREntry.TYPE_FILE_DELETE, 
								f.getAbsolutePath(), config.app,config.version,config.isRegistry);
								int j = deletedItems.indexOf(entry);
								if(j==-1)deletedItems.add(entry);
							}//each file in the path
						}
					}
				}//directory entries
			}//marked for deletion
		}//for processing deleted items
			
			
		File childFiles[] = null;
				
		for(BackupRegistry.registryConfig config : configList){
			if(config.markedForDeletion==0){ //process only if they are not marked for deletion
				
				if(config.type == BackupRegistry.TYPE_FILE){
					File f = new File(config.path);
					if(f.exists() && !f.isDirectory()){
						childFiles = new File[1];
						childFiles[0] = f;
					}
					else continue;
				}//individual file
				else{//Directory entry
					//for folders check every file to see if it modified then add all the affected files
					//when recursive flag is off, it will return files under the given folder
					//when recursive flag is on, it will return folder and files under the given path
					if(config.recursive == 1){ //files in the folder and all the subfolders
						File f = new File(config.path);
						if(!f.exists() || !f.isDirectory())continue; 
						
						List<File> children = new ArrayList<File>();
						getRecursiveFiles(new File(config.path), children);
						childFiles = new File[children.size()];
						children.toArray(childFiles);
					}//recursive case
					else{ //only the files under the given folder
						File f = new File(config.path);
						if(!f.exists() || !f.isDirectory()) continue;
						childFiles = f.listFiles();
					}
				}//directory entries		
				
				for(File fchild : childFiles){
				   processEntryInList(clientFileDB, fchild, 
						config.app, config.version, config.isRegistry);
				}
			}
		}//for entire entries
		
	}
	  
	/**
	 * This function is called to find all the entries that have the below relation for all the files in the 
	 * folders under sync folder.
	 * when a file is added/modified/deleted - add it to a array list
	 * @param syncPaths
	 */
	public int loadSyncEntries(String syncPaths, boolean resume, boolean fullbackup){
		updatedItems = new ArrayList<BREntry>();
		newItems = new ArrayList<BREntry>();		
		
		// start with every stored entry; files that are still present are removed from this list
		BackupFileMetaDataDB clientFileDB = new BackupFileMetaDataDB();
		deletedItems = clientFileDB.getAllLuids();
		
		StringTokenizer paths = new StringTokenizer(syncPaths, "||");
		while(paths.hasMoreTokens()){
			
		String token = paths.nextToken();
		File syncFolder = new File(token);
		
		if(token ==null || token.trim().equals("")) continue;  
		
		File f[] = null;
		if (token.trim().equals("/var/luna/files")){
			
			try{
				List<File> fileList = new ArrayList() ;
				//Adding the Contact Picture files to the filelist.
				SqlFind<ActiveRecordSlice> find = Sql.all(Contact.class)
				.slices("pictureLoc")						 
				.where("(backupid > 0 or backupid < 0)" + 
				"\tand  ( pictureLoc is not null  and pictureLoc != '')");						
				List<ActiveRecordSlice> slices = ActiveRecord.find(find);		
				for(ActiveRecordSlice slice:slices){
					String picLocation = (String) slice.getField("pictureLoc");
					logger.info("Backing up the Picture files ..." + picLocation );
			        File picFile = new File(picLocation);
			        if(picFile.exists()){
			        	fileList.add(picFile);
			        }
			        else{
			        	logger.severe("Error - file does not exist" + picLocation);
			        }
				}
				
				//Get the big pictures as well				
				find = Sql.all(Contact.class)
				.slices("pictureLocBig")						 
				.where("(backupid > 0 or backupid < 0)" + 
				"\tand  ( pictureLocBig is not null  and pictureLocBig != '')");						
				slices = ActiveRecord.find(find);		
				for(ActiveRecordSlice slice:slices){
					String picLocation = (String) slice.getField("pictureLocBig");
					logger.info("Backing up the BIG picture files ..." + picLocation );
			        File picFile = new File(picLocation);
			        if(picFile.exists()){
			        	fileList.add(picFile);
			        }
			        else{
			        	logger.severe("Error - file does not exist" + picLocation);
			        }
				}
							        
				logger.info("Loading the files to array" + fileList.size());
				f = new File[0];							
			    f = fileList.toArray(f);
			    logger.info("Loading the files to array DONE" + f.length);
			    
			}catch (Exception ex){
				logger.severe("Exception adding the contact pictures", ex);
				f = null;
			}
		}
		else {
			f = syncFolder.listFiles();
		}
		
		if(null!=f){
			for(int i=0;i<f.length;i++){
				processEntryInList(clientFileDB,f[i], V1BACKUPSERVICE,"0",false);
			}//for processing each entry in the sync folder
		}//if not null of sync folder files
		}//for each sync folder
	 
	 	loadRegistryEntries(clientFileDB, resume, fullbackup);
	  
		if(deletedItems!=null){
			logger.info("List of Entries marked for deletion: " + deletedItems.size());
			for(int index = 0; index <deletedItems.size();index++ ){
				deletedItems.get(index).entryState = BREntry.ENTRYSTATE_DELETED;
				logger.info("DELETED: " + deletedItems.get(index).actualName);
			}
		}//if delete entries are not empty
		logger.info("Max file data to Transfer: " + maxData2Transfer );
		
		int entrycount=0;
		if(updatedItems!=null)entrycount+=updatedItems.size();
		if(deletedItems!=null)entrycount+=deletedItems.size();
		if(newItems!=null)entrycount+=newItems.size();
		
		return entrycount;
	}
	
	/**
	 * Marks the added and updated items in the database, in turn indicating that those
	 * items have been backed up and the client need not process them again.
	 * Deleted entries are removed from the table.
	 */
	public synchronized void saveSyncEntries(boolean isInterrupted){
		if(isInterrupted){
			//suspended or aborted - nothing is saved here
			logger.info("Suspend or abort dectected. Not saving the sync entries");
			return;
		}
			    	
		if(null!=newItems){
			for(int ind=0;ind<newItems.size();ind++) setMetaData(newItems.get(ind));
		}
		 if(null!=updatedItems){
			 for(int ind=0;ind<updatedItems.size();ind++) setMetaData(updatedItems.get(ind));
		 }
		 if(null!=deletedItems){
			 try{
				 Batch batch = new Batch();
				 for(int ind=0;ind<deletedItems.size();ind++){
					 SqlFind<BackupFileMetaDataDetails> sqlmeta = null;
					 sqlmeta = Sql.all(BackupFileMetaDataDetails.class).where("fullFilePath = ?",new Object[]{deletedItems.get(ind).actualName});
					 				 
					 ActiveRecord.delete(batch, sqlmeta);
				 }			 	
				 batch.execute();
			 }			 
			 catch(ActiveRecordException e){
				 logger.severe("Exception deleting " + e.getMessage());
			 }
		 }//for deleted items 
		
		//Get the registry from controller - if it is not null
		if(mController!=null)
		{
			BackupRegistry registry = mController.getRegistry();					
			registry.clearAllMarkedServices();		
		}
	}

	public List<BREntry> getNewEntries(){
		return newItems;
	}
	
	public List<BREntry> getUpdatedEntries(){
		return updatedItems;
	}
	
	public List<BREntry> getDeletedEntries(){
		return deletedItems;
	}
	
	 /**
	  * Returns the new, updated and deleted entries combined, or null if there are none.
	  * @return list of entries
	  */
	  public List<BREntry>getAllEntries(boolean resume)
	  {
		  //Re-Generate the entire file list when a refresh was requested
		  BackupService service = BackupController.getInstance().getService();
		  String val  =  service.getConfigInfo().getConfig("FILE_REFRESH");
		  if(val!=null){
			  maxData2Transfer = 0;					
			  BackupInformation bckInfo = new BackupInformation(service, null);
			  bckInfo.deleteAllLocalBackupData();
			  loadSyncEntries(BackupController.getInstance().getBRProperties().getProperty("userdata-folder"), true, true);
			  //delete the config - so that it won't loop
			  service.getConfigInfo().deleteConfig("FILE_REFRESH");
		  }//force a full backup
		  
		//this should return an array of entries that have been initialized.
		  int allEntriesSize = newItems.size()+updatedItems.size()+deletedItems.size();
		  if(0 == allEntriesSize) return null;
		  
		  List<BREntry> allItems = new ArrayList<BREntry>();
		  		  
		  if((null!=newItems)&&(0 !=newItems.size())) allItems.addAll(newItems);
		  if((null!=updatedItems)&&(0 !=updatedItems.size())) allItems.addAll(updatedItems);
		  if((null!=deletedItems)&&(0 !=deletedItems.size())) allItems.addAll(deletedItems);
		  
		  if(allItems.size()==0){
			  return null;
		  }
		  else{
			  return allItems;
		  }
		 
	  }
	  
	  
	  /**
	  Saves the metadata and clears off all the Arraylists
	  */
	  synchronized public void commitEntries(){
		  //first update the metadata
		  saveSyncEntries(false);
		  //clear off the items for the next backup round
		  newItems = new ArrayList<BREntry>();
		  updatedItems = new ArrayList<BREntry>();
		  deletedItems = new ArrayList<BREntry>();
	  }
	  public byte[] getContents(BREntry entry){
		  //This function should NEVER be called - but just in case we get called, do nothing
		  logger.severe("THIS SHOULD NEVER BE CALLED - getContents of BRFileDataSource");
		  return null;
	  }
	  public BackupFileEntryMetaData  getMetaData(BREntry entry) {
		    File f = new File(entry.actualName);
		    String permission  = String.valueOf(f.canRead()?0:1) +
		    String.valueOf(f.canWrite()?0:1);
		   
		   return new BackupFileEntryMetaData(entry.uniqueID, f.lastModified(), f.length(), permission,
					   entry.entryService, entry.entryVersion, entry.isRegistry);
	  }	  

	  public void setMetaData(BREntry entry){
		  File f = new File(entry.actualName);  
		  String permission  = String.valueOf(f.canRead()?0:1) +
		  String.valueOf(f.canWrite()?0:1);
		  dataTransfer+=f.length();
		  
		  BackupFileEntryMetaData fileEntryMetaData = new 
			  BackupFileEntryMetaData(entry.actualName,f.lastModified(),f.length(),permission,
					  entry.entryService, entry.entryVersion,entry.isRegistry);
		  fileEntryMetaData.saveData();		  
	  }
	  public boolean isEmpty(){
		  return (newItems.isEmpty()&& updatedItems.isEmpty() && deletedItems.isEmpty());
	  }
		
	  // Only data that lies in accepted Registry paths is taken in.
	  // The list would be - 
	  // 1. Exact Match Paths
	  // 2. Paths that have / at the end - in other words start with this. 
	  private boolean isValidRestoreEntry(String luid){
		  for(String s : restoreIndicator){
			  if(luid.startsWith(s) && !hasParentSegment(luid.substring(s.length()))){
				  return true;
			  }
		  }
		  return false;
	  }

	  // Legacy entries are the files right inside the user data folders; for /var/luna/files
	  // they are the contact pictures, which lie in the picture folder.
	  private boolean isLegacyRestoreEntry(String luid){
		  File f = new File(luid);
		  StringTokenizer paths = new StringTokenizer(BackupController.getInstance().getBRProperties().getProperty("userdata-folder"), "||");
		  while(paths.hasMoreTokens()){
			  String token = paths.nextToken().trim();
			  File folder = new File(token.equals("/var/luna/files") ? Contact.PICTURE_DIR : token);
			  if(folder.getAbsolutePath().equals(f.getParent()) && !".".equals(f.getName()) && !"..".equals(f.getName())){
				  return true;
			  }
		  }
		  return false;
	  }

	  private static boolean hasParentSegment(String path){
		  for(String part : path.split("[/\\\\]")){
			  if("..".equals(part)){
				  return true;
			  }
		  }
		  return false;
	  }
	  public SyncItem setSyncItemRecieved(Map<Integer,String> metadataMap, SyncItem syncItem) throws SyncException{
		  long beginTime = System.currentTimeMillis();
		  //move this from the temp location to original location
		  
		  //files are only restored if their luid is in an acknowledged path
		  int type = Integer.parseInt(metadataMap.get(BackupEntryMetaData.METADATA_TYPE));
		  String service = metadataMap.get(BackupEntryMetaData.METADATA_SERVICE_NAME);	  
		  String destFileLoc = metadataMap.get(BackupEntryMetaData.METADATA_LUID).toString();
		  String luid = metadataMap.get(BackupEntryMetaData.METADATA_LUID); 		  
		  String compressedStr = metadataMap.get(BackupEntryMetaData.METADATA_COMPRESSED);
		  int compressed = 0;
		  try {
			compressed =  Integer.parseInt(compressedStr);  
		  }
		  catch(Exception ex){
			  //if no value, then it is not compressed
			  compressed = 0;
		  }
		  System.out.println("Compressed value ===" + compressed);
			  
		  try{		  
					
			  if((type==BackupEntryMetaData.TYPE_FILE && 
					  ((isValidRestoreEntry(luid))|| (V1BACKUPSERVICE.equals(service) && isLegacyRestoreEntry(luid)))
				   )|| (type == BackupEntryMetaData.TYPE_REGISTRY && (BackupRegistry.BACKUP_REGISTRY + BackupRegistry.REGISTRY).equals(luid))){
				  if(0==destFileLoc.length()){
					  throw new SyncException("Destination file name missing");  
				  }
				  if(null != syncItem.getProperty("FILE_LOCATION")){
					  //downloaded to a temporary location
					  String downloadedFileLoc = syncItem.getProperty("FILE_LOCATION").getValue().toString();
					  //remove the first 7 characters - file://
					  downloadedFileLoc = downloadedFileLoc.substring(7);
					  File downloadedFile = new File (downloadedFileLoc);
					  if(!(downloadedFile.isFile()) || !(downloadedFile.exists())){
						  throw new SyncException("Downloaded file not found");
					  }
					  boolean fRenameDone = true;
					  File dest = new File(destFileLoc);
					  if(dest.exists())dest.delete();					  
					  
					  if (compressed == BackupEntryMetaData.COMPRESSED){ //if compressed decompress and move it
						  FileOperations.moveFile(downloadedFile, dest, true);
					  }//if compressed 
					  else {
						  if(!downloadedFile.renameTo(dest)){
							  logger.info("Failed to move '" + downloadedFileLoc + "'  file, attempting to copy and delete");
							  if (FileOperations.moveFile(downloadedFile, dest)){
								  logger.info("Restore file successfully moved.");
							  }
							  else {
								  fRenameDone = false;
							  }
						  }
					  }//if not compressed
					  
					  if(fRenameDone)
					  {//Rename is done	
						  long time = Long.parseLong(metadataMap.get(BackupEntryMetaData.METADATA_LASTMODIFIED));
						  if(0!= time)
							dest.setLastModified(time);
						  
						  String permission = metadataMap.get(BackupEntryMetaData.METADATA_FILEPERMISSION);
						  if(null!=permission && permission.length()>0){
							  if(permission.charAt(1)!='0') dest.setReadOnly();
						  }
					  }
					  else
					  {
						  logger.info("Failed to rename " + downloadedFileLoc +  " to " + destFileLoc + " file."); 
					  }
					  					  
				  }//if downloaded to a file
				  else if (null!= syncItem.getProperty("BINARY_CONTENT")){
					  //get the data
					  byte bBuffer[] = (byte[])syncItem.getProperty("BINARY_CONTENT").getValue();
					  //unzip and write it to the file
					  
					  InputStream bis = new ByteArrayInputStream(bBuffer);
					  if (compressed == BackupEntryMetaData.COMPRESSED){
						  bis = new GZIPInputStream(bis);
					  }
					  byte contents[] = getRecordFromBytes(bis);
					  
					  File f = saveFile(metadataMap.get(BackupEntryMetaData.METADATA_LUID),contents,
								Long.parseLong(metadataMap.get(BackupEntryMetaData.METADATA_LASTMODIFIED)),
								metadataMap.get(BackupEntryMetaData.METADATA_FILEPERMISSION));								
					  if(f.exists()) logger.info("File data (" + f.getAbsolutePath() + ") downloaded.");
				  }//if trying to obtain byte contents
				  else{
					  throw new SyncException("Sync data not found");					  
				  }
			  }//only for fileType
			  String version = metadataMap.get(BackupEntryMetaData.METADATA_SERVICE_VERSION);
			  //set the file entry
			  boolean isRegistry = false;
			  if(type == BackupEntryMetaData.TYPE_REGISTRY){
				  isRegistry = true;
			  }
			  BREntry nEntry = new BREntry(BREntry.ENTRY_DS_FILE, BREntry.TYPE_FILE, destFileLoc, service, version, isRegistry);
			  setMetaData(nEntry);   
			  logger.info("Time to restore " + destFileLoc + " file is " + (System.currentTimeMillis() - beginTime) + " milliseconds");
		  }
		  catch(SyncException ex){
			  throw ex;
		  }
		  catch(Exception ex){
			  logger.severe("Error in processing received sync files", ex);
		  }
		  timer.milestone("setSyncItemRecieved(): End");
		  
		  //IF Service is registry, reload the registry
		if (type == BackupEntryMetaData.TYPE_REGISTRY){
			  if(mController !=null){
				BackupRegistry registry = mController.getRegistry();
				// reload registry.
				registry.reloadRegistry();
				logger.info("Registry loaded successfully");							
				try{
					List<BackupRegistry.registryConfig> configList = mController.getRegistry().performCallback(BackupRegistry.CALLBACK_PRERESTORE,
									mController.getService(),false);								
					
					//build the list of files to process
					for(BackupRegistry.registryConfig config : configList){
						if(config.type==BackupRegistry.TYPE_FILE){
							restoreIndicator.add(config.path);
						}
						else{
							restoreIndicator.add(config.path + File.separator);
						}
					}
					restoreIndicator.add(V1BACKUPSERVICE);					
				}//try to check if it is a valid restore file & perform restore callback
				catch (Exception ex){
					logger.severe("Exception in performing restore callback",ex);
				}	
			  }//if controller is checked
			}//if it is a registry
		  
		  return syncItem;
	  }
	  
	  private List<String> restoreIndicator = new ArrayList<String>();
	  
	  //writes the contents to a .tmp file and renames it to the given file name
	  private File saveFile
	  (String fileName,byte [] contents,long time,String permission) throws Exception{
		  
		File f = new File(fileName + ".tmp");
		File destParent = f.getParentFile();
		if (!destParent.exists()) {
			boolean result = destParent.mkdirs();
			if(!result){
				logger.severe("Error creating the subfolders" + destParent.getAbsolutePath());
				return null;
			}
		}
		
		FileOutputStream fos = new FileOutputStream(f);
		fos.write(contents);
		fos.flush();
		fos.close();
		f.setLastModified(time);
		File dest = new File(fileName);
		f.renameTo(dest);
		if(permission.charAt(1)!='0') dest.setReadOnly();	
		return f;
	  }//saveFile
	  
	  private byte[] getRecordFromBytes(InputStream bis){
		  try { 
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			byte bb[] = new byte[100];
			int c = 0;
			while ((c = bis.read(bb)) > -1) {
				bos.write(bb,0,c);
			}
			byte contents[] = bos.toByteArray();
			if(contents.length >1){
				contents = bos.toByteArray();
			}
			return contents;
		  } 
		  catch (Exception e) {
			  logger.severe("Error reading bytes from stream",e);
			  return null;
		  }	
	  }
	  
	  public void emptyDataStore(){
		  BackupFileMetaDataDB clientFileDB = new BackupFileMetaDataDB();
		  clientFileDB.emptyDatabase();
		  
		  if(newItems!=null)newItems.clear();
		  if(updatedItems!=null)updatedItems.clear();
		  if(deletedItems!=null)deletedItems.clear();		
	  }
	  
	  public long getDataTransfered(){
		  return dataTransfer;
	  }
	  public void resetDataTransfered(){
		  dataTransfer=0;
	  }
		public long getMaxData2Transfer() {		
			return maxData2Transfer;
		}
	@Override
	public void processSyncData(ServiceMessage message, BackupPayloadGenerator payloadGenerator) {
	}
	
	public void cleanUp() {
		logger.info("Clean up of the datasource");
		newItems = new ArrayList<BREntry>();
		updatedItems = new ArrayList<BREntry>();
		deletedItems = new ArrayList<BREntry>();
		mController = null;
	}

	@Override
	protected void finalize() throws Throwable {
		super.finalize();
		System.out.println("Cleaned up the file data source");
	}
	
}
