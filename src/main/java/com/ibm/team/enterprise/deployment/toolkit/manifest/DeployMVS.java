/*
 * Deploys the folders and files named in a manifest into MVS data sets, in two stages.
 * deployArtifacts first reads the container mapper into paired source and target name lists, then
 * streams the manifest. For each PDS or sequential container it allocates the target if it is
 * missing, allocates a uniquely named temporary data set modelled on the target, and appends cp
 * commands to a shell script in the working directory. Updates and deletions are written as
 * semicolon-separated records to a sequential record data set. The script runs after the manifest
 * ends, possibly after an earlier run that unpacks package.zip. Container attributes sit in fields
 * that setContainerProperties fills, the allocation methods read, and each container end resets,
 * so that call order must hold.
 */
package com.ibm.team.enterprise.deployment.toolkit.manifest;

import com.ibm.jzos.ZFile;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.atomic.AtomicLong;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.events.Attribute;
import javax.xml.stream.events.EndElement;
import javax.xml.stream.events.StartElement;
import javax.xml.stream.events.XMLEvent;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class DeployMVS {

	// Constants
	private static final String ENCODING_IBM_1047 = "IBM-1047";
	/**
	 * Exit code passed to every System.exit call in this class.
	 */
	private static final int ERR_REC = 8;
	private static final String MANIFEST_NODE = "manifest";
	private static final String MANIFEST_SHIPLIST = "MANIFEST_SHIPLIST";
	private static final String CONTAINER_NODE = "container";
	private static final String DELETE_ACTION_NODE = "deleted";
	private static final String RESOURCE_NODE = "resource";
	private static final String PROPERTY_NODE = "property";
	private static final String CONTAINER_TYPE_SEQUENTIAL_VALUE = "sequential";
	private static final String CONTAINER_TYPE_USS_DIRECTORY = "directory";
	private static final String CONTAINER_TYPE_KEY = "type";
	private static final String CONTAINER_NAME_KEY = "name";
	private static final String RESOURCE_NAME_KEY = "name";
	private static final String RESOURCE_DEPLOY_TYPE_KEY = "deployType";
	private static final String RESOURCE_TIMESTAMP = "lastModifiedTimestamp";
	private static final String RESOURCE_USERID = "lastModifiedUserid";
	private static final String PROPERTY_NAME = "name";
	private static final String PROPERTY_VALUE = "value";
	private static final String CONTAINER_DEPLOY_TYPE_KEY = "deployType";
	private static final String CONTAINER_COPY_TYPE_KEY = "copyType";
	private static final String CONTAINER_TYPE_PDS_VALUE = "PDS";
	private static final String CONTAINER_TYPE_GENERIC_VALUE = "GENERIC";
	private static final String ENCODING_CP037 = "CP037";
	private static final String CP037 = "037";
	private static final String IBM1047 = "1047";
	private static final String TWO_SLASHES_AND_SINGLE_QUOTE = "//'";
	private static final String SINGLE_QUOTE = "'";
	private static final String ASTERISK = "*";
	private static final String DOUBLE_QUOTES = "\"";
	private static final String OPEN_PARANTHESIS = "(";
	private static final String CLOSE_PARANTHESIS = ")";
	private static final String SINGLE_SPACE = " ";
	private static final String SEMI_COLON = ";";
	private static final String COPY_CMD = "cp ";
	private static final String SEQ = "SEQ";
	private static final String PDS = "PDS";
	private static final String DEL_ACTION = "DELETE";
	private static final String UPD_ACTION = "UPDATE";
	private static final String TEXT = "TEXT";
	private static final String BINARY = "BINARY";
	private static final String LOAD = "LOAD";
	private static final Map<String, String> copyTypesAndOptions = new HashMap<String, String>() { // This map contains the copy type tag names and corresponding copy options.
																									// The reason for creating this map is that if the copyType tag is present in Manifest.xml then
																									// we just need to set the corresponding copy option and do not need to go through the logic of 
																									// setting the copy option based on the deployType attribute present in Manifest.xml (which is done
																									// if the "copyType" tag is absent).
		{
			// EXEC and LOAD share the -XI option; EXEC can only come from a copyType attribute,
			// since setCopyOptions never returns it.
			put("EXEC", "-XI ");
			put(LOAD, "-XI ");
			put(BINARY, "-B ");
			put(TEXT, "-T ");	
	}};
	/**
	 * One script file in the working directory: extractPackage and deployArtifacts both write it,
	 * and executeTempFile runs it by this name.
	 */
	private static final String TEMP_FILE_NAME = "deploy_temp.sh";
	private static final String PACKAGE_FILE_NAME = "package.zip";
	/**
	 * Container property names matched by setContainerProperties; their values are placed into the
	 * BPXWDYN allocation strings.
	 */
	private static final String RECLN_PROPERTY = "SYS.id.RECLN";
	private static final String RECFM_PROPERTY = "SYS.id.RECFM";
	private static final String RECORG_PROPERTY = "SYS.id.RECORG";
	private static final String BLKSZ_PROPERTY = "SYS.id.BLKSZ";
	private static final String DSNTYPE_PROPERTY = "SYS.id.LIBTYPE";
	
	// Fields
	private String manifestFilePath = null;
	private String componentVersionWorkingDir = null;
	private String containerMapperFilePath = null;
	private String verbose = null;
	private String tempDsnPrefix = null;
	/**
	 * Filled by readContainerMapperFile; a container's target is the targetList entry at the index
	 * of its name in sourceList.
	 */
	private List<String> sourceList = new ArrayList<String>();
	private List<String> targetList = new ArrayList<String>();
	/**
	 * Key into copyTypesAndOptions for the current container or member; it is also written as the
	 * DepType field of each record and cleared at the container end.
	 */
	private String copyType = "";
	/**
	 * Attributes of the current container taken from its property elements; an absent property
	 * leaves the empty string, which goes into the allocation command as it is.
	 */
	private String recLength = "";
	private String recFM = "";
	private String recOrg = "";
	private String blkSize = "";
	private String dsnType = "";
	/**
	 * DSNTYPE clause for createTargetDataset, which may replace it; the container end restores
	 * this default.
	 */
	private String dsnTypeString = "DSNTYPE(PDS) ";
	/**
	 * Directory block count for the current container, set by setContainerProperties and 0 for
	 * sequential containers.
	 */
	private int dirBlks = 0;
	/**
	 * Every name handed out by tempFileNameGenerator on this object, so no name repeats within a
	 * run.
	 */
	private List<String> tempFileNames = new ArrayList<String>();
	
	
	
	// Constructor
	public DeployMVS(String manifestFilePath, String componentVersionWorkingDir, String containerMapperFilePath,
			String tempDsnPrefix) throws Exception {
		this.manifestFilePath = manifestFilePath;
		// The script runs inside the working directory, so the paths it names must not be relative.
		this.componentVersionWorkingDir = new File(componentVersionWorkingDir).getAbsolutePath();
		this.containerMapperFilePath = containerMapperFilePath;
		this.tempDsnPrefix = tempDsnPrefix;
	}
	
	/**
	 * Runs the whole deployment and returns the unquoted name of the record data set listing each
	 * update and delete. The mapper has to be read first, because every container lookup below
	 * depends on it.
	 */
	public String deployArtifacts() throws IOException, XMLStreamException {
		// Parse state: whether the current element lies under deleted or under a PDS container,
		// and whether a record was already written for the current resource or container, so each
		// gets at most one record.
		Boolean nestedInDeletedContainer = false;
		String containerName = "";
		String containerType = "";
		String containerDeployType = "";
		String containerCopyType = "";
		String tempDSNName = "";
		String resourceName = "";
		String resourceDeployType = "";
		String resourceTimestamp = "";
		Boolean nestedInPDSContainer = false;
		Boolean resourceWritten = false;
		Boolean containerWritten = false;
		Boolean mvsContainer = false;
		String tempFileName = null;
		
		readContainerMapperFile();
		
		FileInputStream inManifestFileStream = new FileInputStream(manifestFilePath);
		XMLInputFactory inputFactory = XMLInputFactory.newInstance();
		// Do not resolve external entities in the manifest
		inputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
		// The manifest bytes are decoded as IBM-1047, so the file must be in that code page.
		XMLEventReader manifestEventReader = inputFactory.createXMLEventReader(inManifestFileStream, ENCODING_IBM_1047);
		// Without a prefix, ZFile supplies the default high-level qualifier.
		if (tempDsnPrefix == null || tempDsnPrefix.isEmpty()) {
			tempDsnPrefix = ZFile.getDefaultHLQ();
		}
		
		
		Random rand = new Random();

		// For example, prefix USER and draw 4711 give USER.UCDRECV.R4711; every temporary name in
		// this run hangs under it.
		tempDsnPrefix = tempDsnPrefix + ".UCDRECV.R" + rand.nextInt(1000000);
		tempFileName = this.tempFileNameGenerator(tempDsnPrefix);
		// The //'...' form makes ZFile and cp treat the name as a fully qualified data set, not a
		// path.
		String qualTempFileName = TWO_SLASHES_AND_SINGLE_QUOTE + tempFileName + SINGLE_QUOTE;
		this.createFileWithAttributes(qualTempFileName);
		
		File commandFile = new File(this.componentVersionWorkingDir + File.separator + TEMP_FILE_NAME);
		File packageZip = new File(this.componentVersionWorkingDir + File.separator + PACKAGE_FILE_NAME);
		// The archive is unpacked before any copy command is built, because container folders are
		// copied from the working directory.
		if (packageZip.exists()) {
			extractPackage(commandFile);
		}
		
		// Opening the script with FileWriter truncates it, so only this run's copy commands follow
		// the shebang.
		BufferedWriter commandWriter = new BufferedWriter(new FileWriter(commandFile.getAbsolutePath()));
		commandWriter.write("#!/bin/sh");
		commandWriter.newLine();
		ZFile dsnFile = null;
		// In record mode each write call below becomes one record of the 120-byte fixed data set
		// allocated above.
		dsnFile = new ZFile(qualTempFileName, "wb,type=record,noseek");
		// Header record naming the eight semicolon-separated fields that every later record fills,
		// with unused fields left empty.
		dsnFile.write("DSNtype;Action;SrceDSN;TargDSN;PDSmem;DepType;MDate;MUser".getBytes());
		
	
		try {
			while (manifestEventReader.hasNext()) {
				XMLEvent shipListReaderEvent = manifestEventReader.nextEvent();
				switch (shipListReaderEvent.getEventType()) {
	                case XMLStreamConstants.START_ELEMENT:
	                	StartElement startElement = shipListReaderEvent.asStartElement();
	                	String nodeName = startElement.getName().getLocalPart().trim();
	                	// The flag stays set until the deleted end tag, so every container and
	                	// resource in between takes the delete path.
	                	if (DELETE_ACTION_NODE.equalsIgnoreCase(nodeName)) {
	                		nestedInDeletedContainer = true;
	                	} else if (nestedInDeletedContainer) {
	                		if (CONTAINER_NODE.equalsIgnoreCase(nodeName)) {
	                			containerType = getAttributeValue(startElement, CONTAINER_TYPE_KEY);
	                			containerName = getAttributeValue(startElement, CONTAINER_NAME_KEY);
	                			if (containerType.equalsIgnoreCase(CONTAINER_TYPE_PDS_VALUE)) {
	                				nestedInPDSContainer = true;
	                				mvsContainer = true;
	                			} else if (containerType.equalsIgnoreCase(CONTAINER_TYPE_SEQUENTIAL_VALUE)) {
	                				// For example, a deleted sequential container mapped to A.B
	                				// writes SEQ;DELETE;;A.B;;;; with no source or member.
	                				dsnFile.write((SEQ + SEMI_COLON + DEL_ACTION + SEMI_COLON + SEMI_COLON + targetList.get(sourceList.indexOf(containerName)) + 
	            							 SEMI_COLON + SEMI_COLON + SEMI_COLON + SEMI_COLON).getBytes());
	                				mvsContainer = true;
	                			} else {
	                				mvsContainer = false;
	                			}
	                		}
	                		else if (RESOURCE_NODE.equalsIgnoreCase(nodeName) && nestedInPDSContainer) {
	                			resourceName = getAttributeValue(startElement, RESOURCE_NAME_KEY);
	                			// Each member of a deleted PDS gets its own delete record naming
	                			// target and member; resourceWritten keeps the resource end from
	                			// also writing an update record.
	                			dsnFile.write((PDS + SEMI_COLON + DEL_ACTION + SEMI_COLON + SEMI_COLON + targetList.get(sourceList.indexOf(containerName)) + 
           							 SEMI_COLON + resourceName + SEMI_COLON + SEMI_COLON + SEMI_COLON).getBytes());
	                			resourceWritten = true;
	                		}
	   
	                	} else {
	                		if (CONTAINER_NODE.equalsIgnoreCase(nodeName)) {
	                			//Get attributes
	                			containerType = getAttributeValue(startElement, CONTAINER_TYPE_KEY);
	                			// Other container types are skipped: continue moves to the next
	                			// event, and their resources find nestedInPDSContainer false and
	                			// are ignored.
	                			if (containerType.equalsIgnoreCase(CONTAINER_TYPE_PDS_VALUE) || containerType.equalsIgnoreCase(CONTAINER_TYPE_SEQUENTIAL_VALUE)) {
	                				mvsContainer = true;
	                			} else {
	                				mvsContainer = false;
	                				continue;
	                			}
	                			// This name must appear in the mapper's source list; otherwise
	                			// indexOf gives -1, targetList.get throws, and the outer catch
	                			// exits with 8.
	                			containerName = getAttributeValue(startElement, CONTAINER_NAME_KEY);
	                			containerDeployType = getAttributeValue(startElement, CONTAINER_DEPLOY_TYPE_KEY);
	                			containerCopyType = getAttributeValue(startElement, CONTAINER_COPY_TYPE_KEY);	
	                			
	                			// Set the copy options if the "copyType" flag is present in Manifest.xml, otherwise set it based on the deployType flag
	                			if(containerCopyType != null && copyTypesAndOptions.containsKey(containerCopyType)) {
	                				this.copyType = containerCopyType;
	                			} else {
	                				// An absent deployType becomes the empty string, which later
	                				// selects copying member by member.
	                				containerDeployType = containerDeployType != null ? containerDeployType : "";
									setCopyOptions(containerDeployType);
	                			}
	                			
	                			// Generate unique name and create datasets 
	                			
	                			String targetName = targetList.get(sourceList.indexOf(containerName));
	                			// For example, a folder of 100000 bytes gives ceil(100000 / 56664)
	                			// = 2 tracks, and the allocations add 10 for 12.
	                			Path path = Paths.get(this.componentVersionWorkingDir + File.separator + containerName);
	                			int tracks = getFolderSize(path);
	                			
	                			String quotedTargetName = TWO_SLASHES_AND_SINGLE_QUOTE + targetName + SINGLE_QUOTE;

		            			// Must run before either allocation, since it fills the record and
		            			// directory fields they read. It also consumes the container's
		            			// property events, so the main loop resumes at the first resource
		            			// or at the container end.
		            			setContainerProperties(containerName, manifestEventReader, containerType);

		            			// An existing target is kept as it is; only a missing one is
		            			// allocated from the properties.
		            			if (!ZFile.dsExists(quotedTargetName)) {
        							createTargetDataset(targetName,tracks);							
        						}
	            				// Temporary names differ by clock time to the millisecond, under
	            				// the random prefix set earlier, and never repeat within the run.
	            				tempDSNName = this.tempFileNameGenerator(this.tempDsnPrefix);
	            				
	                			
	                			if (containerType.equalsIgnoreCase(CONTAINER_TYPE_PDS_VALUE)) {	                			
	                			//Set indicator
	                			nestedInPDSContainer = true;

        						// Allocate temporary data set for PDS
	            				this.createTempDataSet(tempDSNName, targetName,tracks );
	            				// The test compares references: the empty string assigned above
	            				// when deployType is absent skips the whole-folder copy, and each
	            				// member is then copied at its resource element.
	            				if (containerDeployType != "") {
									commandWriter.append(COPY_CMD + copyTypesAndOptions.get(copyType) + shellQuote(this.componentVersionWorkingDir + File.separator + containerName) + File.separator + ASTERISK 
											+ SINGLE_SPACE + DOUBLE_QUOTES + TWO_SLASHES_AND_SINGLE_QUOTE + tempDSNName + SINGLE_QUOTE + DOUBLE_QUOTES); 
									commandWriter.newLine();
									this.addCommandCheck(commandWriter);
									// Write data in MVS DD to new data set 
									if (!containerWritten && !copyType.equals(TEXT)) {
										// For non-TEXT copies one record covers the whole PDS.
										// TEXT copies write no container record, so each member
										// later gets its own record with its timestamp.
										dsnFile.write((PDS + SEMI_COLON + UPD_ACTION + SEMI_COLON + tempDSNName + SEMI_COLON 
												 + targetName + SEMI_COLON + SEMI_COLON + copyType + SEMI_COLON + SEMI_COLON).getBytes());
										containerWritten = true;
	            					}	
	            				}
	                		
	            			}else if (containerType.equalsIgnoreCase(CONTAINER_TYPE_SEQUENTIAL_VALUE)) {
	
	            				// Allocate temporary data set for the sequential data set
	            				this.createTempDataSet(tempDSNName, targetName,0 );
	            				// For a sequential container the path names a single file, copied
	            				// straight into a temporary data set allocated like the target.
	            				commandWriter.append(COPY_CMD + copyTypesAndOptions.get(copyType) + shellQuote(this.componentVersionWorkingDir + File.separator + containerName) + SINGLE_SPACE + DOUBLE_QUOTES 
										+ TWO_SLASHES_AND_SINGLE_QUOTE + tempDSNName + SINGLE_QUOTE + DOUBLE_QUOTES);
	            				commandWriter.newLine();
	            				this.addCommandCheck(commandWriter);
	            				dsnFile.write((SEQ + SEMI_COLON + UPD_ACTION + SEMI_COLON + tempDSNName + SEMI_COLON + targetList.get(sourceList.indexOf(containerName))
	    								+ SEMI_COLON + SEMI_COLON +  copyType + SEMI_COLON + SEMI_COLON).getBytes());
	    						// The sequential container is fully recorded, so no member records
	    						// are written for it.
	    						containerWritten = true;
	                		}                		
	                	} else if (RESOURCE_NODE.equalsIgnoreCase(nodeName) && nestedInPDSContainer) {
	                	// A member without its own deployType inherits the container's; a missing
	                	// timestamp becomes empty so that record field stays blank.
	                	resourceName = getAttributeValue(startElement, RESOURCE_NAME_KEY);
	                	resourceDeployType = getAttributeValue(startElement, RESOURCE_DEPLOY_TYPE_KEY);                  	
	                	resourceDeployType = resourceDeployType != null ? resourceDeployType : containerDeployType;
	                	resourceTimestamp = getAttributeValue(startElement, RESOURCE_TIMESTAMP);
	                	resourceTimestamp = resourceTimestamp != null ? resourceTimestamp : ""; 
	                	
	                	
	                	// Each member file is copied into the temporary PDS with the copy type its
	                	// own deployType picks, and that copyType is also used in the records that
	                	// follow.
	                	if (containerDeployType == "" && resourceDeployType != "") {
	                		// Each member is copied, and recorded, by its own deployType.
	                		setCopyOptions(resourceDeployType);
	                		commandWriter.append(COPY_CMD + copyTypesAndOptions.get(copyType) + shellQuote(this.componentVersionWorkingDir + File.separator + containerName + File.separator + resourceName) 
									+ SINGLE_SPACE + DOUBLE_QUOTES + TWO_SLASHES_AND_SINGLE_QUOTE + tempDSNName + SINGLE_QUOTE + DOUBLE_QUOTES);
	                		commandWriter.newLine();
	                		this.addCommandCheck(commandWriter);
	                		
	                    } else if (containerDeployType == "" && resourceDeployType == "") {
							// With no deployType at either level no copy type can be chosen, so
							// the run stops before the script is executed.
							System.out.println("Deploy type is not specified in both Container and Resource level");
							System.out.println("Aborting deploy");
							System.exit(ERR_REC);
						}
	                	
	                }  else if (PROPERTY_NODE.equalsIgnoreCase(nodeName) && nestedInPDSContainer) {
						String propertyName = getAttributeValue(startElement, PROPERTY_NAME);
						String propertyVal = getAttributeValue(startElement, PROPERTY_VALUE);
						
						// A property whose name contains lastModifiedUserid completes the member's
						// record with the user id as the last field; resourceWritten then keeps
						// the resource end from writing a second record.
						if (propertyName != null && propertyName.contains(RESOURCE_USERID) && !containerWritten) {
							
							dsnFile.write((PDS + SEMI_COLON + UPD_ACTION + SEMI_COLON + tempDSNName + SEMI_COLON 
		                    		+ targetList.get(sourceList.indexOf(containerName)) + SEMI_COLON + resourceName + SEMI_COLON  
		                    		+ copyType + SEMI_COLON + resourceTimestamp + SEMI_COLON + propertyVal).getBytes());
							resourceWritten = true;
						}
	                  }
	                	}

	                break;

	                case XMLStreamConstants.END_ELEMENT:
	                	EndElement endElement = shipListReaderEvent.asEndElement();
	                	nodeName = endElement.getName().getLocalPart().trim();
	                	if (DELETE_ACTION_NODE.equalsIgnoreCase(nodeName)) {
	                		nestedInDeletedContainer = false;
	                	}
	                	else if (CONTAINER_NODE.equalsIgnoreCase(nodeName)) {
	                		// Per-container state is reset so that no value carries into the next
	                		// container.
	                		copyType = "";
	                		nestedInPDSContainer = false;
							containerWritten = false;
							mvsContainer = false;
							dirBlks = 0;
							recLength = "";
							recFM = "";
							recOrg = "";
							blkSize = "";
							dsnType = "";
							dsnTypeString = "DSNTYPE(PDS) ";
	                	} else if (RESOURCE_NODE.equalsIgnoreCase(nodeName)) {
	                		// Members without a user-id property get their record here, without
	                		// the user field; a member already recorded only has its flag cleared
	                		// for the next one.
	                		if (!resourceWritten && !containerWritten && mvsContainer) {
	                			
	                			dsnFile.write((PDS + SEMI_COLON + UPD_ACTION + SEMI_COLON + tempDSNName + SEMI_COLON 
		                        		+ targetList.get(sourceList.indexOf(containerName)) + SEMI_COLON + resourceName + SEMI_COLON  
		                        		+ copyType + SEMI_COLON + resourceTimestamp + SEMI_COLON).getBytes());
	                		} else {
		                		resourceWritten = false;
		                		
	                		}
	                	}
	                break;
					}
				
			}
			// Script and record data set are closed before the script runs, so both are complete.
			commandWriter.flush();
			commandWriter.close();
			if(dsnFile != null) {
				dsnFile.close();
			}
			manifestEventReader.close();
			inManifestFileStream.close();
			// The script runs only after the whole manifest was read, so every temporary data set
			// it copies into already exists.
			executeTempFile();
		} catch(Exception e) {
			e.printStackTrace();
			System.exit(ERR_REC);
		}
		return tempFileName;

	}

	/**
	 * Sets dirBlks from the container's folder, then reads the container's property elements by
	 * peeking and consuming events. It stops with the next event still unread when that event is a
	 * resource start or the container end.
	 */
	private void setContainerProperties(String containerName, XMLEventReader manifestEventReader, String containerType) throws XMLStreamException {
		// Calculating Directory blocks if container is PDS 

		if (containerType.trim().equalsIgnoreCase(CONTAINER_TYPE_SEQUENTIAL_VALUE)) {
				dirBlks = 0;
		} else {
            dirBlks = new File(this.componentVersionWorkingDir + File.separator + containerName).listFiles().length;
            // For example, a folder of 13 entries gives 13 / 6 + 1 = 3 directory blocks; an empty
            // folder still gets 1.
            dirBlks = dirBlks / 6 + 1;

        }
		
		boolean endOfContainerProperties = false;
		while(!endOfContainerProperties) {
			int nextEventType = manifestEventReader.peek().getEventType();
			if (nextEventType != XMLStreamConstants.START_ELEMENT && nextEventType != XMLStreamConstants.END_ELEMENT) {
				// Text, comments and processing instructions are skipped.
				manifestEventReader.nextEvent();
			}
			// The container end is only peeked, so the main loop still receives it and resets the
			// container state.
			if(nextEventType == XMLStreamConstants.END_ELEMENT
					&& manifestEventReader.peek().asEndElement().getName().getLocalPart().trim().equals(CONTAINER_NODE)) {
				endOfContainerProperties = true;
			} else if(nextEventType == XMLStreamConstants.END_ELEMENT) {
				manifestEventReader.nextEvent();
				
			}
	        // A resource start ends the scan without being consumed, so the main loop handles it.
	        if(nextEventType == XMLStreamConstants.START_ELEMENT
	        		&& manifestEventReader.peek().asStartElement().getName().getLocalPart().trim().equals(RESOURCE_NODE)) {	        			
				endOfContainerProperties = true;
			} else if(nextEventType == XMLStreamConstants.START_ELEMENT
	        		&& manifestEventReader.peek().asStartElement().getName().getLocalPart().trim().equals(PROPERTY_NODE)) {	
	        	XMLEvent manifestContainerProperty = manifestEventReader.nextEvent();
				StartElement startPropertyElement = manifestContainerProperty.asStartElement();
				String propertyName = getAttributeValue(startPropertyElement, PROPERTY_NAME);
				String propertyValue = getAttributeValue(startPropertyElement, PROPERTY_VALUE);
	        	// Properties with other names are read and ignored.
	        	switch(propertyName) {
					case RECLN_PROPERTY:
						
					recLength = propertyValue;
					break;
				case RECFM_PROPERTY :
		
					recFM = propertyValue;
					break;
				case RECORG_PROPERTY :
					recOrg = propertyValue;
					break;
				case BLKSZ_PROPERTY:
					blkSize = propertyValue;
					break;
				case DSNTYPE_PROPERTY:
					dsnType = propertyValue;
					break;
		
				}
	        } else if (nextEventType == XMLStreamConstants.START_ELEMENT) {
	        	// Elements other than property and resource are skipped, their content in turn.
	        	manifestEventReader.nextEvent();
	        }             
		}
	}
	/**
	 * Allocates and catalogs the missing target from the container's properties with BPXWDYN, then
	 * frees the DD at once, so only the catalogued data set remains.
	 */
	private void createTargetDataset(String targetName, int tracks) {
	      // Ten tracks are added, and the sum is used for both primary and secondary space.
	      tracks = tracks + 10;
		// A sequential container has dirBlks 0 and gets no DSNTYPE clause; a PDSE property
		// switches the clause to LIBRARY.
		if (dirBlks == 0) {
			dsnTypeString = " ";
		}
		if (dsnType.trim().equals("PDSE")) {
			dsnTypeString = "DSNTYPE(LIBRARY) ";
		}
		try{
	            String targetDD = ZFile.allocDummyDDName();
	            String createTargetDatasetAlloc = "alloc fi(" + targetDD + ") da(" + targetName + ") dsorg(" + recOrg
	                    + ") lrecl(" + recLength + ") blksize(" + blkSize + ") space(" + tracks + "," + tracks + ") tracks"
	                    + " RECFM(" + recFM + ") "+ dsnTypeString +" dir(" + dirBlks + ") reuse new catalog msg(wtp)";
	            ZFile.bpxwdyn(createTargetDatasetAlloc);
	            ZFile.bpxwdyn("free fi(" + targetDD + ") msg(wtp)");
	        } catch (Exception e) {
	        	System.out.println("Failed to create the target dataset " + " "+ targetName);
				e.printStackTrace();
				System.exit(ERR_REC);
	        }
	}
	
	/**
	 * Allocates newFilename modelled on the existing modelFilename through like(). A positive
	 * track count, passed for PDS containers, also sets space plus 10 tracks and the container's
	 * blksize; 0, passed for sequential containers, takes every attribute from the model.
	 */
	public void createTempDataSet(String newFilename, String modelFilename, int tracks) {
	// Create DS 
		 
    	try {
    		modelFilename = TWO_SLASHES_AND_SINGLE_QUOTE + modelFilename + SINGLE_QUOTE;
    		newFilename = TWO_SLASHES_AND_SINGLE_QUOTE + newFilename + SINGLE_QUOTE;
    		String targetDD = ZFile.allocDummyDDName();
            String sourceDSN = ZFile.getFullyQualifiedDSN(modelFilename);
            String targetDSN = ZFile.getFullyQualifiedDSN(newFilename);
            if (tracks > 0) {
               tracks = tracks + 10;
            }
            if (tracks == 0) {
            	ZFile.bpxwdyn("alloc fi(" + targetDD + ") da(" + targetDSN + ") like(" + sourceDSN + ")" 
                        + " reuse new catalog msg(wtp)");
            } else {
                ZFile.bpxwdyn("alloc fi(" + targetDD + ") da(" + targetDSN + ") like(" + sourceDSN +") blksize(" + blkSize + ")"  
                        + " space(" + tracks + "," + tracks + ") tracks " + " reuse new catalog msg(wtp)");
            }
            ZFile.bpxwdyn("free fi(" + targetDD + ") msg(wtp)");
            // An allocation that threw nothing but left no data set is only reported, and the run
            // goes on.
            if (!ZFile.exists(newFilename)) {
                System.out.println("File " + newFilename	+ " cannot be created. Possibly invalid file name or inadequate authority.");
            }
            
    	}  catch (Exception e) {
    		System.out.println("Failed to create the temp dataset for " + modelFilename);
			e.printStackTrace();
			System.exit(ERR_REC);
		}
    	
		
	}

	/**
	 * Unpacks package.zip in the working directory by writing a one-command script to the shared
	 * script file and running it. The file is then truncated, and deployArtifacts rewrites it
	 * afterwards.
	 */
	private void extractPackage(File commandFile) throws IOException, FileNotFoundException {
		BufferedWriter commandWriter = new BufferedWriter(new FileWriter(commandFile.getAbsolutePath()));
		commandWriter.append("#!/bin/sh");
		commandWriter.newLine();
		commandWriter.append("pax -r -f package.zip");
		commandWriter.newLine();
		this.addCommandCheck(commandWriter);
		commandWriter.flush();
		commandWriter.close();
		executeTempFile();
		(new PrintWriter(commandFile.getAbsolutePath())).close();
	}

	/**
	 * Returns the trimmed value of the first attribute whose local name matches, ignoring case, or
	 * null when none matches; callers treat null as absent.
	 */
	private String getAttributeValue(StartElement startElement, String attributeName) {
		if (null != startElement && null != attributeName) {
			@SuppressWarnings("unchecked")
			Iterator<Attribute> it = startElement.getAttributes();
			while (it.hasNext()) {
				Attribute attr = it.next();
				if (attr.getName().getLocalPart().trim().equalsIgnoreCase(attributeName)) {
					String value = attr.getValue();
					if (null != value) {
						return value.trim();
					}
				}
			}
		}
		return null;
	}

	/**
	 * For example, 14:23:05.123 gives prefix.T142305.M123. The substrings depend on the fixed
	 * HHmmss.SSS layout. A name that this run gave already takes the clock again, until a new
	 * millisecond gives a new name.
	 */
	private String tempFileNameGenerator(String tempDsnPrefix) {
		SimpleDateFormat sdfDate = new SimpleDateFormat("HHmmss.SSS");
		String returnFileName;
		do {
			Date now = new Date();
			String strDate = sdfDate.format(now);
			returnFileName = tempDsnPrefix + ".T" + strDate.substring(0, 6) + ".M" + strDate.substring(7, 10);
		} while (tempFileNames.contains(returnFileName));
		// Recording the name makes a later call in the same millisecond loop until the clock moves
		// on.
		tempFileNames.add(returnFileName);
		return returnFileName;
	}

	/**
	 * Allocates and catalogs the record data set: sequential, fixed-blocked, 120-byte records, one
	 * track. Failures are only printed, and the run goes on.
	 */
	private void createFileWithAttributes(String fileName) {
		try {
			String fullyQualifiedDsn = ZFile.getFullyQualifiedDSN(fileName);
			String targetDD = ZFile.allocDummyDDName();
			ZFile.bpxwdyn("alloc fi(" + targetDD + ") da(" + fullyQualifiedDsn + ")" 
					+ " reuse new dsorg(ps) lrecl(120) recfm(f,b) tracks space(1,1) blksize(1200) "
					+ "catalog msg(wtp)");
			ZFile.bpxwdyn("free fi(" + targetDD + ") msg(wtp)");
			if (!ZFile.exists(fileName)) {
				System.out.println("Failed to create " + fileName +":");
			}
		} catch (Exception e) {
			System.out.println("Failed to create " + fileName +":");
			e.printStackTrace();
		}
	}

	/**
	 * Fills sourceList and targetList from the sourceContainer and targetContainer descendants of
	 * each map element, in document order. The lists pair only by position, so each map must give
	 * equal counts for lookups to line up. Parse errors are printed and leave both lists
	 * unchanged.
	 */
	private void readContainerMapperFile() {
		File inputFile = new File(this.containerMapperFilePath) ;
		DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
			
		try {
			// Do not resolve external entities in the mapper file
			dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			dbFactory.setExpandEntityReferences(false);
			DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
			Document doc = dBuilder.parse(inputFile);
			doc.getDocumentElement().normalize();
			
			NodeList nList = doc.getElementsByTagName("map");
			sourceList = new ArrayList<String>();
			targetList = new ArrayList<String>();
		     
			for (int temp = 0; temp < nList.getLength(); temp++) {
				 
				 Node nNode = nList.item(temp);
				 if (nNode.getNodeType() == Node.ELEMENT_NODE) {

					Element eElement = (Element) nNode;
					NodeList sourceContainerList = eElement.getElementsByTagName("sourceContainer");
					NodeList targetContainerList = eElement.getElementsByTagName("targetContainer");
					 
					 for(int count = 0; count <sourceContainerList.getLength() ; count++) {
						 
						 Node node1 = sourceContainerList.item(count);
						 if (node1.getNodeType() == Node.ELEMENT_NODE){
							 Element element = (Element) node1 ;
							 sourceList.add(element.getAttribute("name")); 
						 }						 
					 }

					for(int count = 0; count <targetContainerList.getLength() ; count++) {
						 
						 Node node1 = targetContainerList.item(count);
						 if (node1.getNodeType() == Node.ELEMENT_NODE){
							 Element element = (Element) node1 ;
							 targetList.add(element.getAttribute("name")); 
						 }						 
					 }
				 }
			}
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		}
	}
	 /**
	  * Sums the sizes of all files under path recursively, skipping entries that can't be read,
	  * and turns the sum into tracks. Up to 56664 bytes gives 1 track, and more gives the ceiling;
	  * for example, 120000 bytes gives 3.
	  */
	 private int getFolderSize(Path path)  {
		 final AtomicLong size = new AtomicLong(0);
		 int tracks = 0;
			try {
				Files.walkFileTree(path, new SimpleFileVisitor<Path>() {
				    @Override
				    public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) {
				        size.addAndGet(attrs.size());
				        return FileVisitResult.CONTINUE;
				    }

				    @Override
				    public FileVisitResult visitFileFailed(Path file, IOException exc) {
				        // Skip files that can't be visited
				        return FileVisitResult.CONTINUE;
				    }

				    @Override
				    public FileVisitResult postVisitDirectory(Path dir, IOException exc) {
				        // Ignore errors traversing a folder
				        return FileVisitResult.CONTINUE;
				    }
				});
			} catch (IOException e) {
			    throw new AssertionError("walkFileTree will not throw IOException if the FileVisitor does not");
			}
			if (size.get() <= 56664) {
				tracks = 1;
			} else {
				tracks = (int) Math.ceil(size.get() / 56664.0);
			}
			return tracks;
	    } 
        private int getDirBlks(String path) {
        	return new File(path).listFiles().length;
        } 
        /**
         * Wraps the value in single quotes and turns each inner quote into '\'' so the shell reads
         * it literally; for example, a'b becomes 'a'\''b'.
         */
        private String shellQuote(String value) {
        	return SINGLE_QUOTE + value.replace(SINGLE_QUOTE, "'\\''") + SINGLE_QUOTE;
        }
        /**
         * Appends a test of the previous command's status, so the script stops with status 99 at
         * the first failure, which executeTempFile treats as failed.
         */
        private void addCommandCheck(BufferedWriter commandWriter) {
    		try {
    			commandWriter.append("if [ $? != 0 ] ; then");
        		commandWriter.newLine();
        		commandWriter.append("exit 99");
        		commandWriter.newLine();
        		commandWriter.append("fi");
        		commandWriter.newLine();
        	} catch (IOException e) {
    			e.printStackTrace();
    		}
    	}
        /**
         * Picks copyType from a deployType by substring, ignoring case: LOAD wins first, then DBRM
         * or OBJ give BINARY, and anything else gives TEXT. For example, cobol.load gives LOAD and
         * an empty string gives TEXT.
         */
        private void setCopyOptions (String deployType) {
        	deployType = deployType.toUpperCase();
			if (deployType.contains(LOAD)) {
				copyType = LOAD;
			} else if (deployType.contains("DBRM") || deployType.contains("OBJ")){
				copyType = BINARY;
			} else{
				copyType = TEXT;
			}   	
        }
        /**
         * Marks the script executable, then runs it from the working directory, echoing its
         * standard output and then its error output, both read as IBM-1047. A positive exit
         * status, such as 99 from addCommandCheck, ends the JVM with code 8.
         */
        private void executeTempFile() {
    		File workDir = new File(this.componentVersionWorkingDir);   /* The current working directory */
    		final File tempFile = new File(
    	         	this.componentVersionWorkingDir + File.separator + TEMP_FILE_NAME);
    	 // Set the permission to allow execution
    		try {
    			String[] cmdArgs = new String[] { "chmod", "+x", tempFile.getAbsolutePath() };
    			ProcessBuilder pb = new ProcessBuilder(cmdArgs);
    			pb.directory(workDir);
    			pb.redirectErrorStream(true);
    			Process chmod = pb.start();
    			int c;
    			InputStream iStream = chmod.getInputStream();
    			while ((c = iStream.read()) != -1) {
    				System.out.print((char)c);
    			}
    			chmod.getOutputStream().close();
    			chmod.waitFor();
    		} catch (InterruptedException ex) {
    		    throw new RuntimeException(ex);
    		}catch (Exception e) {

    			e.printStackTrace();
    			System.exit(ERR_REC);
    		} 
    		
    	// Execute temporary file
    		try {
    			int exitCode = -1;
    			ProcessBuilder processBuilder = new ProcessBuilder();
    			processBuilder.directory(workDir);
    			// The script is started by relative name, which works because the process
    			// directory is the working directory.
    			processBuilder.command("./" + TEMP_FILE_NAME);
    			Process process  = processBuilder.start();

    			BufferedReader stdInput = new BufferedReader(new InputStreamReader(process.getInputStream(), ENCODING_IBM_1047));
    			BufferedReader stdError = new BufferedReader(new InputStreamReader(process.getErrorStream(), ENCODING_IBM_1047));


    	         // Read the output from the command 
    	         String line = null; 
    	         
    	         // Standard output is read to its end before error output is read.
    	         while ((line = stdInput.readLine()) != null) { 
    	        	 		System.out.println(line);
    	         } 
    	         stdInput.close();
    	         // Read any errors from the attempted command 
    	         while ((line = stdError.readLine()) != null) { 
    	        	 		System.out.println(line);
    	         } 
    	         stdError.close();
    	         process.waitFor(); 
    	         exitCode = process.exitValue();
    	         if ( exitCode > 0 ) {
    	        	 System.out.println("Copy from Datasets failed with exit code " + exitCode);
    	        	 while ((line = stdError.readLine()) != null) {
        	        		System.out.println(line); 
    	        	 }
    	        	 System.exit(ERR_REC);
    	        	 }
    		}
    			 catch (IOException e) {
    			e.printStackTrace(); 
    			System.exit(ERR_REC);
    		}catch (Exception e) {

    			e.printStackTrace();
    			System.exit(ERR_REC);
    		} 
        }

        
}
