/*
 * Applies status downgrades and flag resets to objects linked to a start object, journals each
 * change and pushes a localized notice to interested users. Each run method queries the linked
 * objects as XML and reads the id of every //object element. It writes a journal record, change
 * entries and a batch message, then gathers the users to notify for those objects and journals
 * their notifications. Last, it calls sendDowngradeNotifications with a comma-separated
 * description list, which writes to the users' pending async servlet responses held in
 * CServer.orderedCache and completes them.
 */
package acme;

import com.zenrano.xapiserver.CServer;
import com.zenrano.xcommon.CLocalization;
import com.zenrano.xcommon.CXmlDocumentFactory;
import com.zenrano.xcommon.IConstants;
import com.zenrano.xcommon.utils.CCalendarUtils;
import com.zenrano.xcommon.utils.CTraceUtils;
import com.zenrano.xcommon.utils.CUtils;

import java.io.PrintWriter;
import java.util.Calendar;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Vector;

import javax.servlet.AsyncContext;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class NotificationHelper implements ReportExportable, IConstants
{

	//Send notification after a downgrade has been detected
	public static void sendDowngradeNotifications(Vector userids, CLocalization localization, short scopeLevel, int scopeID, String detailInfo)
	{
		// Users with no cache entry are skipped. For the others, their contexts are copied into
		// this local list before clearContextsForUser runs, so the push loop below still reaches
		// them.
		LinkedList connections=new LinkedList();
		
		//Collect the async contexts of the notified users
		for(Iterator it=userids.iterator();it.hasNext();)
		{
			Integer userid=(Integer)it.next();
			if (CServer.orderedCache.get(userid)!=null)
			{
				connections.addAll((Collection)CServer.orderedCache.get(userid));
				
				com.zenrano.xapiserver.AuthSessionUtils.clearContextsForUser(userid.intValue());
			}
		}
		
		//Push notifications
		int counter = 1;
		// Each context gets one response line and is then completed. An exception on one context
		// is printed and the loop moves on, so later users still get their notice; the try block
		// closes the writer after complete.
		for(Iterator it=connections.iterator();it.hasNext();)
		{
			AsyncContext context=(AsyncContext)it.next();
			try (PrintWriter writer = context.getResponse().getWriter())
			{
				//Get notification title/contents from the strings dedicated to downgrades
				String title = localization.getTerm("notification.title.Downgrade_detected");
				// describeItem turns the scope level and id into the text of the affected item,
				// and detailInfo is the object list built by the caller.
				String contents = localization.getTerm("notification.content._Downgrade_detected",ExportScope.describeItem(scopeLevel,scopeID),detailInfo);
				// counter++ numbers the pushes from 1, and the number appears only in the trace.
				CTraceUtils.trace((short)3,AppContext.logLevel,true,"{STANDARD      }  ","createMessage() pushing notification "+counter+++"...");
				writer.println(com.zenrano.xapiserver.NotificationFormatter.formatResponse((short)10,title,contents));
				writer.flush();
				context.complete();
			}
			catch(Exception ex)
			{
				ex.printStackTrace();
			}
		}
	}
	
	/**
	 * Downgrades the specifications linked to requirement objectid in each connector. Each one
	 * gets a new journal record at status 10 or 20 with the next revision, a change entry, and one
	 * batch message per connector. The watchers of the found objects are then journaled and
	 * notified.
	 */
	public static void runDowngradeRequirements(int objectid, int down, String downgradestatus,
											 String infocontents, String editcomment, String executionuser, String userid,
											 CLocalization localization, String sessionKey)
	{
		//Run downgrade for Requirements
		NodeList list=null;
		
		// With "Not updated" every write is skipped, list stays null, and the final call receives
		// an empty user vector.
		if (!(downgradestatus.equals("Not updated")))
		{
			int statusToUpdate = 0;
			
			// "status 1" maps to stored status 10, and any other value, unknown strings included,
			// maps to 20.
			if(downgradestatus.equals("status 1"))
			{
				statusToUpdate=10;
			}
			else
			{
				statusToUpdate=20;
			}
			
			//Change status for start point and children recursively
			Vector ids=new Vector();
			// The query takes string ids, and here the only one is the start object.
			ids.add(""+objectid);
			
			//Go through all connectors
			for(int cpcount=0;cpcount<AppContext.requirementPropsAlt.nbConnectors;cpcount++)
			{
				// One query runs per connector, from 0 to nbConnectors-1. list is reassigned each
				// time, so after the loop it holds only the objects of the last connector, and
				// only those are notified below.
				String xstring=ServiceLocator.getSelectEngine().getSpecificationsByRequirementIds(cpcount,ids,sessionKey);
				
				Document doc=CXmlDocumentFactory.createXMLDoc(xstring);
				list=CXmlDocumentFactory.getNodeObjListFromXPath(doc,"//object");
				
				Vector changedObjects=new Vector();
				for(int i=0;i<list.getLength();i++)
				{
					// Every object element needs a numeric id attribute; otherwise the null
					// attribute lookup or parseInt throws and ends the whole run.
					int itid=Integer.parseInt(list.item(i).getAttributes().getNamedItem("id").getNodeValue());
					
					// The id is added before the form check, so the batch message also names
					// objects whose form is missing or whose writes fail.
					changedObjects.add(itid);
					
					int counter=0;
					
					//Get the counter value for this requirement
					try
					{
						// A revision that is not a number leaves counter at 0, so the new record
						// gets revision 1; for example, revision "4" yields 5.
						counter=Integer.parseInt(ServiceLocator.getSelectEngine().getRevision(""+itid));
					}
					catch(NumberFormatException nfe) {}
					
					Node nodeForm=ServiceLocator.getSelectEngine().fetchForm(""+itid,false,true,localization,sessionKey);
					
					// A null form skips every write for this object.
					if(nodeForm!=null)
					{
						//First get all values required for db
						String reqid=CXmlDocumentFactory.getNodeStringValueFromXPath(nodeForm,"formItem[@id='1']/@value");
						String revalue=CXmlDocumentFactory.getNodeStringValueFromXPath(nodeForm,"formItem[@id='3']");
						String statusvalue=CXmlDocumentFactory.getNodeStringValueFromXPath(nodeForm,"formItem[@id='4']/@value");
						String eitem=CXmlDocumentFactory.getNodeStringValueFromXPath(nodeForm,"formItem[@id='5']/@value");
						String efunction=CXmlDocumentFactory.getNodeStringValueFromXPath(nodeForm,"formItem[@id='6']/@value");
						
						//insert new requirement journal record
						int recordid=ServiceLocator.getAttachmentManager().insertSpecificationWithZeroedFields(""+itid,reqid,revalue,eitem,
								""+(short)statusToUpdate,""+(counter+1),efunction);
						
						//Add this journal record as child of the selected statement
						if(recordid>0)
						{
							// The writes are chained. The timetag move runs only for a positive
							// record id, the custom field push only after a positive move, and the
							// change entry only when the push returns zero or more, so an early
							// failure leaves the later steps undone.
							if(ServiceLocator.getAttachmentManager().moveSpecTimetag(""+itid,""+recordid)>0)
							{
								//Update other form (aggregation)
								if(ConnectionRecovery.pushCustomFieldsFromForm(nodeForm,""+recordid,false)>=0 && 1 != 0) //All is ok
								{
									//Generate the change date
									Calendar calendar=CCalendarUtils.getTimezonedInstance();
									
									// The change text reads old status, an arrow, new status, then
									// the localized infocontents term in brackets. For example,
									// stored "20" with downgradestatus "status 1" gives
									// getStatusText(20) --> getStatusText(10). statusvalue must
									// parse as a short.
									ServiceLocator.getAttachmentManager().insertChange("5",""+itid,CCalendarUtils.calendarToString(calendar),userid,"83",
											SpecificationStatusUtils.getStatusText(Short.parseShort(statusvalue))+
											" --> "+SpecificationStatusUtils.getStatusText((short)statusToUpdate)+
											" ("+localization.getTerm(infocontents,ExportScope.describeItem((short)4,objectid),down+")"));
								}
							}
						}
					}
				}
				
				//Record change for recursive insertions batch
				ServiceLocator.getAttachmentManager().insertMessages("5",changedObjects,CCalendarUtils.calendarToString(CCalendarUtils.
						getTimezonedInstance()),userid,
						localization.getTerm(editcomment,ExportScope.describeItem((short)4,objectid),""+down));
			}
		}
		
		//Collect the users to notify for all elements found and journal the notification
		Vector executionuserlist=new Vector();
		// Each item description is appended with a trailing comma and space; for example, two
		// objects give "A, B, ", which is trimmed to "A, B" further down.
		StringBuffer objecttypelist=new StringBuffer();
		if(list!=null && list.getLength()>0)
		{
			for(int idx=0;idx<list.getLength();idx++)
			{
				int id=Integer.parseInt(list.item(idx).getAttributes().getNamedItem("id").getNodeValue());
				
				// userid must parse as an int, otherwise the run stops here after all the writes
				// above are done.
				Vector userList=ConnectionRecovery.getNotifiedPeopleFiltered((short)5,id,localization,Integer.parseInt(userid),false);
				
				CUtils.vectorMergeUnique(executionuserlist,userList);
				
				objecttypelist.append(ExportScope.describeItem((short)5,id)+", ");
				
				// Journaling happens here for each object, before and apart from the async push at
				// the end.
				ServiceLocator.getAttachmentManager().insertCommentNotifications(userList,"5",""+id);
			}
		}
		
		String objecttypelisttoprint=objecttypelist.toString();
		
		// The trim runs only when at least one item was added, so an empty list stays empty.
		if (objecttypelisttoprint.endsWith(", "))
		{
			objecttypelisttoprint=objecttypelisttoprint.substring(0,objecttypelisttoprint.length()-2);
		}
		
		// Scope level 4 with objectid matches how the start object is described in the change
		// texts above, while the detail text lists the linked objects.
		sendDowngradeNotifications(executionuserlist,localization,(short)4,objectid,objecttypelisttoprint);
	}
	
	public static void runDowngradeUpdatePoliciesRequirementTests(int objectid, int down, String downgradestatus,
											 String infocontents, String editcomment, String executionuser, String userid,
											 CLocalization localization, String sessionKey)
	{
		//Run downgrade for the tests of a requirement
		NodeList list=null;
		
		// Same flow as runDowngradeRequirements, but over the tests of a requirement, with object
		// type 6 for journaling and notification.
		if (!(downgradestatus.equals("Not updated")))
		{
			int statusToUpdate = 0;
			
			if(downgradestatus.equals("status 1"))
			{
				statusToUpdate=10;
			}
			else
			{
				statusToUpdate=20;
			}
			
			System.out.println("new status to downgrade to: "+CacheReleaser.getStatusName((short)statusToUpdate));
			
			Vector ids=new Vector();
			ids.add(""+objectid);
			
			//Go through all connectors
			for(int cpcount=0;cpcount<AppContext.requirementPropsAlt.nbConnectors;cpcount++)
			{
				// list is reassigned per connector, so the notification below covers only the
				// tests of the last connector.
				String xstring=ServiceLocator.getSelectEngine().getTestsByRequirementIds(cpcount,ids,sessionKey);
				
				System.out.println("- - - - runDowngradeUpdatePoliciesRequirementTests(): xmlContent = "+xstring);
				
				Document doc=CXmlDocumentFactory.createXMLDoc(xstring);
				list=CXmlDocumentFactory.getNodeObjListFromXPath(doc,"//object");
				
				System.out.println("- - - - runDowngradeUpdatePoliciesRequirementTests(): nodeList = "+list);
				
				Vector changedObjects=new Vector();
				
				for(int i=0;i<list.getLength();i++)
				{
					int itid=Integer.parseInt(list.item(i).getAttributes().getNamedItem("id").getNodeValue());
					
					changedObjects.add(itid);
					
					int counter=0;
					
					//Get the counter value for this test
					try
					{
						// getTestRevision returns an int directly, and a NumberFormatException
						// raised inside it still leaves counter at 0, which gives revision 1.
						counter=ServiceLocator.getSelectEngine().getTestRevision(""+itid);
					}
					catch(NumberFormatException nfe) {}
					
					// The form supplies the test fields by formItem id, and a second summary node
					// supplies the workframe name and summary value.
					Node nodeForm=ServiceLocator.getSelectEngine().a_test_selectDataById(""+itid,false,localization,sessionKey);
					
					if(nodeForm!=null)
					{
						//First get all values required for db
						String reqid=CXmlDocumentFactory.getNodeStringValueFromXPath(nodeForm,"formItem[@id='10']/@value");
						String revalue=CXmlDocumentFactory.getNodeStringValueFromXPath(nodeForm,"formItem[@id='2']/@value");
						String statusvalue=CXmlDocumentFactory.getNodeStringValueFromXPath(nodeForm,"formItem[@id='3']/@value");
						String efunction=CXmlDocumentFactory.getNodeStringValueFromXPath(nodeForm,"formItem[@id='7']/@value");
						String efunctionUniqueId=CXmlDocumentFactory.getNodeStringValueFromXPath(nodeForm,"formItem[@id='11']/@value");
						String riskLevel=CXmlDocumentFactory.getNodeStringValueFromXPath(nodeForm,"formItem[@id='13']/@value");
						
						String applicabilityVersion=CXmlDocumentFactory.getNodeStringValueFromXPath(nodeForm,"formItem[@id='30']/@value");
						String applicabilityActive=CXmlDocumentFactory.getNodeStringValueFromXPath(nodeForm,"formItem[@id='31']/@value");
						
						//Get useful values from summary node
						Node summaryNode=ServiceLocator.getSelectEngine().a_test_getDescriptionById(""+itid,false,localization,sessionKey);
						String workframeName=CXmlDocumentFactory.getNodeStringValueFromXPath(summaryNode,"formItem[@id='1']");
						String summaryItemValue=CXmlDocumentFactory.getNodeStringValueFromXPath(summaryNode,"formItem[@id='2']");
						String path=ServiceLocator.getSelectEngine().getAssetsRefById(""+itid);
						
						//insert new test journal record
						int recordid=ServiceLocator.getAttachmentManager().insertTestContent(""+itid,""+(short)statusToUpdate,
								efunctionUniqueId,riskLevel,revalue,statusvalue,summaryItemValue,workframeName,efunction,
								path,applicabilityVersion,applicabilityActive,""+(counter+1));
						
						//Add this journal record as child of the selected statement
						if(recordid>0)
						{
							// As in the requirement flow, each step runs only if the one before it
							// succeeded.
							if(ServiceLocator.getAttachmentManager().moveTestTimetag(""+itid,""+recordid)>0)
							{
								//Update other form (aggregation)
								if(ConnectionRecovery.pushCustomFieldsFromForm(nodeForm,""+recordid,false)>=0 && 1 != 0) //All is ok
								{
									//Generate the change date
									Calendar calendar=CCalendarUtils.getTimezonedInstance();
									
									// The old side of the change text comes from the reqid value
									// (formItem 10) parsed as a short, and the new side comes from
									// the target status; both are named through
									// CacheReleaser.getStatusName.
									ServiceLocator.getAttachmentManager().insertChange("6",""+itid,CCalendarUtils.calendarToString(calendar),
											userid,"83",CacheReleaser.getStatusName(Short.parseShort(reqid))+
											" --> "+CacheReleaser.getStatusName((short)statusToUpdate)+
											" ("+localization.getTerm(infocontents,ExportScope.describeItem((short)4,objectid),down+")"));
								}
							}
						}
					}
				}
				
				//Record change for recursive insertions batch
				ServiceLocator.getAttachmentManager().insertMessages("6",changedObjects,CCalendarUtils.calendarToString(CCalendarUtils.
						getTimezonedInstance()),userid,localization.getTerm(editcomment,
						ExportScope.describeItem((short)4,objectid),""+down));
			}
		}
		
		//Collect the users to notify for all elements found and journal the notification
		Vector executionuserlist=new Vector();
		StringBuffer objecttypelist=new StringBuffer();
		if(list!=null && list.getLength()>0)
		{
			for(int idx=0;idx<list.getLength();idx++)
			{
				int id=Integer.parseInt(list.item(idx).getAttributes().getNamedItem("id").getNodeValue());
				
				// Type 6 is the same code used for the test journal entries above.
				Vector userList=ConnectionRecovery.getNotifiedPeopleFiltered((short)6,id,localization,Integer.parseInt(userid),false);
				
				CUtils.vectorMergeUnique(executionuserlist,userList);
				
				objecttypelist.append(ExportScope.describeItem((short)6,id)+", ");
				
				ServiceLocator.getAttachmentManager().insertCommentNotifications(userList,"6",""+id);
			}
		}
		
		String objecttypelisttoprint=objecttypelist.toString();
		
		if (objecttypelisttoprint.endsWith(", "))
		{
			objecttypelisttoprint=objecttypelisttoprint.substring(0,objecttypelisttoprint.length()-2);
		}
		
		// Level 4 matches the describeItem level used for objectid in this method's change texts.
		sendDowngradeNotifications(executionuserlist,localization,(short)4,objectid,objecttypelisttoprint);
	}
	
	public static void runDowngradeUpdatePoliciesTests(int objectid, int down, String downgradestatus,
											 String infocontents, String editcomment, String executionuser, String userid,
											 CLocalization localization, String sessionKey)
	{
		//Run downgrade for Tests
		NodeList list=null;
		
		// Unlike the two methods above, a single query by specification id runs with no connector
		// loop, so list covers every test returned.
		if (!(downgradestatus.equals("Not updated")))
		{
			int statusToUpdate = 0;
			
			if(downgradestatus.equals("status 1"))
			{
				statusToUpdate=10;
			}
			else
			{
				statusToUpdate=20;
			}
			
			//Change status for tests passed as argument
			Vector ids=new Vector();
			ids.add(""+objectid);
			
			String xstring=ServiceLocator.getSelectEngine().getTestsBySpecificationIds(ids,sessionKey);
			
			Document doc=CXmlDocumentFactory.createXMLDoc(xstring);
			list=CXmlDocumentFactory.getNodeObjListFromXPath(doc,"//object");
			
			Vector changedObjects=new Vector();
			
			for(int i=0;i<list.getLength();i++)
			{
				int itid=Integer.parseInt(list.item(i).getAttributes().getNamedItem("id").getNodeValue());
				
				// The id is added before the form check, so the batch message names every returned
				// test.
				changedObjects.add(itid);
				
				int counter=0;
				
				//Get the counter value for this test
				try
				{
					counter=ServiceLocator.getSelectEngine().getTestRevision(""+itid);
				}
				catch(NumberFormatException nfe) {}
				
				Node nodeForm=ServiceLocator.getSelectEngine().a_test_selectDataById(""+itid,false,localization,sessionKey);
				
				if(nodeForm!=null)
				{
					//First get all values required for db
					String reqid=CXmlDocumentFactory.getNodeStringValueFromXPath(nodeForm,"formItem[@id='10']/@value");
					String revalue=CXmlDocumentFactory.getNodeStringValueFromXPath(nodeForm,"formItem[@id='2']/@value");
					String statusvalue=CXmlDocumentFactory.getNodeStringValueFromXPath(nodeForm,"formItem[@id='3']/@value");
					String efunction=CXmlDocumentFactory.getNodeStringValueFromXPath(nodeForm,"formItem[@id='7']/@value");
					
					String efunctionUniqueId=CXmlDocumentFactory.getNodeStringValueFromXPath(nodeForm,"formItem[@id='11']/@value");
					String riskLevel=CXmlDocumentFactory.getNodeStringValueFromXPath(nodeForm,"formItem[@id='13']/@value");
					
					String applicabilityVersion=CXmlDocumentFactory.getNodeStringValueFromXPath(nodeForm,"formItem[@id='30']/@value");
					String applicabilityActive=CXmlDocumentFactory.getNodeStringValueFromXPath(nodeForm,"formItem[@id='31']/@value");
					
					//Get useful values from summary node
					Node summaryNode=ServiceLocator.getSelectEngine().a_test_getDescriptionById(""+itid,false,localization,sessionKey);
					String workframeName=CXmlDocumentFactory.getNodeStringValueFromXPath(summaryNode,"formItem[@id='1']");
					String summaryItemValue=CXmlDocumentFactory.getNodeStringValueFromXPath(summaryNode,"formItem[@id='2']");
					String path=ServiceLocator.getSelectEngine().getAssetsRefById(""+itid);
					
					//insert new test journal record
					int recordid=ServiceLocator.getAttachmentManager().insertTestContent(""+itid,""+(short)statusToUpdate,
							efunctionUniqueId,riskLevel,revalue,statusvalue,summaryItemValue,workframeName,efunction,
							path,applicabilityVersion,applicabilityActive,""+(counter+1));
					
					//Add this journal record as child of the selected statement
					if(recordid>0)
					{
						// Record insert, timetag move, custom field push and change entry run in
						// that order, and each is gated on the previous result.
						if(ServiceLocator.getAttachmentManager().moveTestTimetag(""+itid,""+recordid)>0)
						{
							//Update other form (aggregation)
							if(ConnectionRecovery.pushCustomFieldsFromForm(nodeForm,""+recordid,false)>=0 && 1 != 0) //All is ok
							{
								//Generate the change date
								Calendar calendar=CCalendarUtils.getTimezonedInstance();
								
								// Here objectid is described at level 5, where the two other
								// downgrade methods use 4.
								ServiceLocator.getAttachmentManager().insertChange("6",""+itid,CCalendarUtils.calendarToString(calendar),userid,"83",
										CacheReleaser.getStatusName(Short.parseShort(reqid))+
										" --> "+CacheReleaser.getStatusName((short)statusToUpdate)+
										" ("+localization.getTerm(infocontents,ExportScope.describeItem((short)5,objectid),down+")"));
							}
						}
					}
				}
			}
			
			//Record change for recursive insertions batch
			ServiceLocator.getAttachmentManager().insertMessages("6",changedObjects,CCalendarUtils.calendarToString(CCalendarUtils.
					getTimezonedInstance()),userid,localization.getTerm(editcomment,
					ExportScope.describeItem((short)5,objectid),""+down));
		}
		
		//Collect the users to notify for all elements found and journal the notification
		Vector executionuserlist=new Vector();
		StringBuffer objecttypelist=new StringBuffer();
		if(list!=null && list.getLength()>0)
		{
			for(int idx=0;idx<list.getLength();idx++)
			{
				int id=Integer.parseInt(list.item(idx).getAttributes().getNamedItem("id").getNodeValue());
				
				Vector userList=ConnectionRecovery.getNotifiedPeopleFiltered((short)6,id,localization,Integer.parseInt(userid),false);
				
				CUtils.vectorMergeUnique(executionuserlist,userList);
				
				objecttypelist.append(ExportScope.describeItem((short)6,id)+", ");
				
				ServiceLocator.getAttachmentManager().insertCommentNotifications(userList,"6",""+id);
			}
		}
		
		String objecttypelisttoprint=objecttypelist.toString();
		
		if (objecttypelisttoprint.endsWith(", "))
		{
			objecttypelisttoprint=objecttypelisttoprint.substring(0,objecttypelisttoprint.length()-2);
		}
		
		// Level 5 again, matching the change texts written for this start object.
		sendDowngradeNotifications(executionuserlist,localization,(short)5,objectid,objecttypelisttoprint);
	}
	
	/**
	 * Clears the authored and developed flags on the children of objectid where they are requested
	 * and currently set, then journals each cleared flag. It writes three batch messages, releases
	 * the cache for objectid, then notifies the children's watchers. With both flags false nothing
	 * changes, list stays null, and the final push gets an empty user vector.
	 */
	public static void disableAuthoredAndDevelopedFlags(int objectid, boolean authored, boolean developed,
											 String authoredNotification,String flagsPerTestNotification,String closedNotification, String executionuser,
											 CLocalization localization, String sessionKey)
	{
		NodeList list=null;
		
		//Reset the authored/developed flags of the children where they are set
		if(authored || developed)
		{
			if(authored) System.out.println("need to disable isAuthored flag");
			if(developed) System.out.println("need to disable isDeveloped flag");
			
			Vector ids=new Vector();
			ids.add(""+objectid);
			
			Vector requirementsToUpdateAuthored=new Vector();
			Vector requirementsToUpdateDeveloped=new Vector();
			Vector requirementsToSkip=new Vector();
			
			String xstring=ServiceLocator.getSelectEngine().getChildrenXml(""+objectid);
			
			Document doc=CXmlDocumentFactory.createXMLDoc(xstring);
			list=CXmlDocumentFactory.getNodeObjListFromXPath(doc,"//object");
			
			Vector changedObjects=new Vector();
			
			for(int idx=0;idx<list.getLength();idx++)
			{
				int id=Integer.parseInt(list.item(idx).getAttributes().getNamedItem("id").getNodeValue());
				
				//Verify if authored or developed flag is set (0 or 1)
				String auth=list.item(idx).getAttributes().getNamedItem("authCompleted").getNodeValue();
				// Both attributes must be present on every child element; otherwise getNamedItem
				// returns null and the read throws.
				String dev=list.item(idx).getAttributes().getNamedItem("devCompleted").getNodeValue();
				
				// A child can enter both update lists. For example, authored=true and
				// developed=true with auth 1 and dev 1 yields two change entries, with field codes
				// 19 and 18, each reading True --> False.
				if(auth.contentEquals("1") && authored)
				{
					requirementsToUpdateAuthored.add(""+id);
					ServiceLocator.getThreadUtils().updateTestcaseAuthCompleted(""+id,"0");
					
					Calendar calendar=CCalendarUtils.getTimezonedInstance();
					ServiceLocator.getAttachmentManager().insertChange("7",""+id,CCalendarUtils.calendarToString(calendar),executionuser,"19",
							localization.getTerm("label.True")+" --> "+localization.getTerm("label.False"));
				}
				if (dev.contentEquals("1") && developed)
				{
					requirementsToUpdateDeveloped.add(""+id);
					ServiceLocator.getThreadUtils().updateTestcaseDevCompleted(""+id,"0");
					
					Calendar calendar=CCalendarUtils.getTimezonedInstance();
					ServiceLocator.getAttachmentManager().insertChange("7",""+id,CCalendarUtils.calendarToString(calendar),executionuser,"18",
							localization.getTerm("label.True")+" --> "+localization.getTerm("label.False"));
				}
				
				// Children with no requested flag set go to the skip list; for example,
				// authored=true and developed=false with auth 0 and dev 1 is skipped.
				if(!((auth.contentEquals("1") && authored))&&!(dev.contentEquals("1") && developed))
				{
					requirementsToSkip.add(""+id);
				}
			}
			
			//Record change batches for the updated and unchanged children
			ServiceLocator.getAttachmentManager().insertMessages("7",requirementsToUpdateAuthored,CCalendarUtils.calendarToString(CCalendarUtils.
					getTimezonedInstance()),executionuser,
					localization.getTerm(flagsPerTestNotification,ExportScope.describeItem((short)6,objectid)));
			
			// The authored and developed batches share the flagsPerTestNotification text, while
			// the skip batch uses closedNotification.
			ServiceLocator.getAttachmentManager().insertMessages("7",requirementsToUpdateDeveloped,CCalendarUtils.calendarToString(CCalendarUtils.
					getTimezonedInstance()),executionuser,
					localization.getTerm(flagsPerTestNotification,ExportScope.describeItem((short)6,objectid)));
			
			ServiceLocator.getAttachmentManager().insertMessages("7",requirementsToSkip,CCalendarUtils.calendarToString(CCalendarUtils.
					getTimezonedInstance()),executionuser,
					localization.getTerm(closedNotification,ExportScope.describeItem((short)6,objectid)));
			
			// Runs only when some flag was requested, after all writes for the children.
			CacheReleaser.releaseCache(""+objectid);
		}
		
		//Collect the users to notify for all elements found and journal the notification
		Vector executionuserlist=new Vector();
		StringBuffer objecttypelist=new StringBuffer();
		if(list!=null && list.getLength()>0)
		{
			for(int idx=0;idx<list.getLength();idx++)
			{
				int id=Integer.parseInt(list.item(idx).getAttributes().getNamedItem("id").getNodeValue());
				
				// executionuser is the user passed to the filter here, and it must parse as an
				// int.
				Vector userList=ConnectionRecovery.getNotifiedPeopleFiltered((short)7,id,localization,Integer.parseInt(executionuser),false);
				
				CUtils.vectorMergeUnique(executionuserlist,userList);
				
				objecttypelist.append(ExportScope.describeItem((short)7,id)+", ");
				
				ServiceLocator.getAttachmentManager().insertCommentNotifications(userList,"7",""+id);
			}
		}
		
		String objecttypelisttoprint=objecttypelist.toString();
		
		if (objecttypelisttoprint.endsWith(", "))
		{
			objecttypelisttoprint=objecttypelisttoprint.substring(0,objecttypelisttoprint.length()-2);
		}
		
		// Level 6 describes objectid here, as in the batch texts above.
		sendDowngradeNotifications(executionuserlist,localization,(short)6,objectid,objecttypelisttoprint);
	}
}
