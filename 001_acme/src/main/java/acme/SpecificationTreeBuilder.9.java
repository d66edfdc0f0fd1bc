/*
 * Serializes a project's specification tree into a JSON array held in a caller-supplied
 * StringBuffer, using lookup maps the caller has already filled. writeProjectTree writes one node
 * per category, the permitted root folders under each category, and an optional recycle-bin node.
 * writeFolderChildren then recurses through subfolders and appends each folder's tests, testcases
 * and reusable testcases. Both methods only append to the shared buffer, so every object and its
 * childs array is closed before the next sibling is written. Access filtering uses the allowed-id
 * vector, the channel category vector and the requested category string, which are passed
 * unchanged down every level of recursion.
 */
package acme;

import com.zenrano.xapiserver.ApiResponses;
import com.zenrano.xcommon.CLocalization;
import com.zenrano.xcommon.CXmlDocumentFactory;
import com.zenrano.xcommon.IConstants;
import com.zenrano.xcommon.IConstantsResults;
import com.zenrano.xcommon.type.descriptor.CIdArrayDescriptor;
import com.zenrano.xcommon.type.descriptor.CNameAndIdArrayDescriptor;
import com.zenrano.xcommon.type.descriptor.CNameAndValueDescriptor;
import com.zenrano.xcommon.utils.CTextUtils;
import com.zenrano.xcommon.utils.CTraceUtils;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Vector;

import javax.servlet.http.HttpSession;
import org.w3c.dom.NodeList;

/*
** Class SpecificationTreeBuilder
*/

public class SpecificationTreeBuilder implements PresetValues,
                              ReportExportable,
                              ReportQueries,
                              ShortSamples,
                              IConstants,
                              IConstantsResults
{
    private int treeDepth = 0;

    /**
     * Writes the whole tree as one JSON array, so the buffer must sit where a JSON value is
     * expected. Node objects carry a short type tag: ct for a category, fl for a folder and rb for
     * the recycle bin. Every container node ends with a childs array that writeFolderChildren
     * fills. The map parameters are only read here, never modified. For example, categories {1, 2}
     * with root folder 20 under category 2 and no recycle-bin right produce
     * [{"type":"ct","id":2,...,"childs":[{"type":"fl","id":20,...,"childs":[...]}]}].
     */
    private void writeProjectTree (HttpSession http_session,
                                   Vector in_allowed_urid_vector,
                                   HashMap<Integer, CNameAndValueDescriptor> in_category_id_map,
                                   HashMap<Integer, CIdArrayDescriptor> in_category_root_folder_ids_map,
                                   HashMap<Integer, CNameAndIdArrayDescriptor> in_folder_id_map,
                                   HashMap<Integer, CNameAndIdArrayDescriptor> in_folder_test_ids_id_map,
                                   HashMap<Integer, TestDescriptor> in_test_id_map,
                                   HashMap in_folder_tree_id_map,
                                   HashMap in_requirement_id_map,
                                   HashMap<Integer, CNameAndIdArrayDescriptor> in_folder_reusable_tc_ids_id_map,
                                   HashMap<Integer, ReusableTestcaseData> in_reusable_tc_id_map,
                                   HashMap<Integer, CIdArrayDescriptor>[] in_test_documents_ids_maps,
                                   StringBuffer sb_json_project_tree,
                                   Vector in_channel_category_ids_vector,
                                   String in_requested_category_id_string,
                                   String in_param_n)
    {
        // Matched by the closing bracket appended last; every path in between appends whole
        // objects, so the array stays balanced.
        sb_json_project_tree.append("[");

        /* ---------------------------------------------------------------- */
        /* Write categories                                                 */
        /* ---------------------------------------------------------------- */

        boolean append_field_sep = false;

        // Categories are emitted in the map's key iteration order, which HashMap does not tie to
        // insertion order.
        for (int category_id : in_category_id_map.keySet())
        {
            // Ids of 1 or less never become category nodes; with keys {1, 2, 3}, only 2 and 3 are
            // written.
            if (category_id > 1)
            {
                // The key comes from the map's own key set, so a descriptor is found, but a null
                // value stored under that key would fail on the name read below.
                CNameAndValueDescriptor category_descriptor = in_category_id_map.get (category_id);

                String category_name = category_descriptor.name;
                // The descriptor's value field is emitted as the category's launcher attribute.
                String category_launcher = category_descriptor.value;

                // Puts a comma before every category after the first; the same flag is read later
                // to decide whether the recycle-bin node needs a leading comma.
                if (append_field_sep == true)
                {
                    sb_json_project_tree.append (",");
                }
                else
                {
                    append_field_sep = true;
                }

                // Names are HTML-escaped first and then JSON-escaped, so the JSON string holds the
                // HTML-escaped form. The childs array opened here is closed by the append after
                // the root-folder loop.
                sb_json_project_tree.append ("{\"type\":\"ct\",\"id\":" + category_id +
                                             ",\"name\":\"" + CTextUtils.escapeJsonValue (TextEscaper.escapeHtml (category_name)) +
                                             "\",\"launcher\":\"" + CTextUtils.escapeJsonValue (TextEscaper.escapeHtml (category_launcher)) +
                                             "\",\"childs\":[");

                /* ------------------------------------------------------------ */
                /* Write root folders for this category                         */
                /* ------------------------------------------------------------ */

                CIdArrayDescriptor root_folder_ids_descriptor = in_category_root_folder_ids_map.get (category_id);

                // A category with no entry in the root-folder map still gets a node, with an empty
                // childs array.
                if (root_folder_ids_descriptor != null)
                {
                    /* -------------------------------------------------------- */
                    /* Iterate on all root folders of a category                */
                    /* -------------------------------------------------------- */

                    CTraceUtils.trace ((short) 4,
                                       GlobalSettings.logLevel,
                                       true,
                                       "[thread utils  ]  ",
                                       "category: " + category_name);

                    // This separator flag is local to one category's childs array, so the first
                    // root folder of each category gets no leading comma.
                    boolean need_field_separator = false;

                    // idArray is cast to ArrayList<Integer> and each element is unboxed to int, so
                    // the list must hold non-null Integer values.
                    for (int root_folder_id : (ArrayList<Integer>) root_folder_ids_descriptor.idArray)
                    {
                        // A root folder is written only if its id exceeds 13 and is not
                        // intSettingE, the recycle-bin id handled after all categories. It must
                        // also satisfy one of three conditions: category 10 is in the channel
                        // vector, "10" was requested, or the id is in the allowed vector. For
                        // example, folder 14 in the allowed vector passes, while folder 13 is
                        // skipped even when allowed. contains boxes to Integer, so the vectors
                        // must hold Integer objects to match.
                        if (root_folder_id > 13 &&
                            root_folder_id  != GlobalSettings.intSettingE &&
                            (in_channel_category_ids_vector.contains (10) ||
                             in_requested_category_id_string.equals ("10") ||
                             in_allowed_urid_vector.contains (root_folder_id)))
                        {
                            // A permitted id with no folder descriptor is skipped without writing
                            // a separator or an empty node.
                            CNameAndIdArrayDescriptor root_folder_descriptor = in_folder_id_map.get (root_folder_id);

                            if (root_folder_descriptor != null)
                            {
                                CTraceUtils.trace ((short) 4,
                                                   GlobalSettings.logLevel,
                                                   true,
                                                   "[thread utils  ]  ",
                                                   "   rootFolder: " + root_folder_descriptor);

                                if (need_field_separator == true)
                                {
                                    sb_json_project_tree.append (",");
                                }
                                else
                                {
                                    need_field_separator = true;
                                }

                                // The root folder node stays open while writeFolderChildren
                                // appends its subfolders and artifacts; the append after the call
                                // closes it.
                                sb_json_project_tree.append ("{\"type\":\"fl\",\"id\":" + root_folder_id +
                                                             ",\"name\":\"" + CTextUtils.escapeJsonValue (TextEscaper.escapeHtml (root_folder_descriptor.name)) +
                                                             "\",\"childs\":[");

                                /* ------------------------------------------------------------ */
                                /* Write folders and tests for this root folder                 */
                                /* ------------------------------------------------------------ */

                                writeFolderChildren (http_session,
                                                     in_allowed_urid_vector,
                                                     in_folder_id_map,
                                                     in_folder_test_ids_id_map,
                                                     in_test_id_map,
                                                     in_folder_tree_id_map,
                                                     in_requirement_id_map,
                                                     in_folder_reusable_tc_ids_id_map,
                                                     in_reusable_tc_id_map,
                                                     in_test_documents_ids_maps,
                                                     root_folder_id,
                                                     root_folder_descriptor,
                                                     sb_json_project_tree,
                                                     in_channel_category_ids_vector,
                                                     in_requested_category_id_string,
                                                     in_param_n);

                                // Closes the childs array and the root folder object opened above.
                                sb_json_project_tree.append ("]}");
                            }
                        }
                    }
                }

                // Closes the category's childs array and object, whether or not any root folder
                // was written.
                sb_json_project_tree.append ("]}");
            }
        }

        /* ---------------------------------------------------------------- */
        /* Add recycle bin if the session is granted access to it           */
        /* ---------------------------------------------------------------- */

        if (http_session != null && ApiResponses.hasRight (http_session, 2004) == true)
        {
            // A comma is added only if at least one category was written; with no category id
            // above 1, the recycle bin becomes the first array element.
            if (append_field_sep == true)
            {
                sb_json_project_tree.append (",");
            }

            // The session must carry a CLocalization under the attribute name localization; its
            // label.Recycle_bin term becomes the node name.
            CLocalization localization = (CLocalization)http_session.getAttribute ("localization");

            // intSettingE serves as both the node id and the folder id whose children are written
            // below, which is why root folders with that id are excluded from categories.
            sb_json_project_tree.append ("{\"type\":\"rb\",\"id\":" + GlobalSettings.intSettingE +
                                         ",\"name\":\"" + localization.getTerm ("label.Recycle_bin") +
                                         "\",\"childs\":[");

            // May be null when no folder descriptor is stored under intSettingE.
            CNameAndIdArrayDescriptor recycle_bin_descriptor = in_folder_id_map.get (GlobalSettings.intSettingE);

            // Called even when the descriptor is null: subfolders are then skipped, but tests and
            // reusable testcases filed under the recycle-bin id are still listed.
            writeFolderChildren (http_session,
                                 in_allowed_urid_vector,
                                 in_folder_id_map,
                                 in_folder_test_ids_id_map,
                                 in_test_id_map,
                                 in_folder_tree_id_map,
                                 in_requirement_id_map,
                                 in_folder_reusable_tc_ids_id_map,
                                 in_reusable_tc_id_map,
                                 in_test_documents_ids_maps,
                                 GlobalSettings.intSettingE,
                                 recycle_bin_descriptor,
                                 sb_json_project_tree,
                                 in_channel_category_ids_vector,
                                 in_requested_category_id_string,
                                 in_param_n);

            // Closes the recycle bin's childs array and object.
            sb_json_project_tree.append ("]}");
        }

        // Closes the top-level array opened at the start.
        sb_json_project_tree.append ("]");
    }

    /* ------------------------------------------------------------ */
    /* Write Folders and Artifacts for the current Folder           */
    /* ------------------------------------------------------------ */

    private void writeFolderChildren (HttpSession http_session,
                                      Vector in_allowed_urid_vector,
                                      HashMap<Integer, CNameAndIdArrayDescriptor> in_folder_id_map,
                                      HashMap<Integer, CNameAndIdArrayDescriptor> in_folder_test_ids_id_map,
                                      HashMap<Integer, TestDescriptor> in_test_id_map,
                                      HashMap in_folder_tree_id_map,
                                      HashMap in_requirement_id_map,
                                      HashMap<Integer, CNameAndIdArrayDescriptor> in_folder_reusable_tc_ids_id_map,
                                      HashMap<Integer, ReusableTestcaseData> in_reusable_tc_id_map,
                                      HashMap<Integer, CIdArrayDescriptor>[] in_test_documents_ids_maps,
                                      int folder_id,
                                      CNameAndIdArrayDescriptor folder_descriptor,
                                      StringBuffer sb_json_project_tree,
                                      Vector in_channel_category_ids_vector,
                                      String in_requested_category_id_string,
                                      String in_param_n)
    {
        // writeFolderChildren appends only the contents of one folder's childs array; the caller
        // opens and closes the surrounding brackets. Entries come in a fixed order: permitted
        // subfolders, each recursing to its leaves, then tests from in_folder_test_ids_id_map,
        // then reusable testcases from in_folder_reusable_tc_ids_id_map. This single flag spans
        // all three groups, so a comma separates the last subfolder from the first test.
        boolean need_field_separator = false;

        /* ------------------------------------------------------------ */
        /* Write folders for this folder                                */
        /* ------------------------------------------------------------ */

        if (folder_descriptor != null && folder_descriptor.idArray != null)
        {
            // Child ids are unboxed from the descriptor's ArrayList, so the list must hold
            // non-null Integers.
            for (int childFolderId : (ArrayList<Integer>) folder_descriptor.idArray)
            {
                // Uses the same access rule as root folders, but without the id above 13 and
                // recycle-bin exclusions. A child passes if category 10 is on the channel, "10"
                // was requested, or the child id is in the allowed vector. A folder that fails is
                // skipped together with its whole subtree, even if a descendant is in the allowed
                // vector.
                if (in_channel_category_ids_vector.contains (10) ||
                    in_requested_category_id_string.equals ("10") ||
                    in_allowed_urid_vector.contains (childFolderId) == true)
                {
                    // The comma-before-all-but-first rule applies within this folder's childs
                    // array only; each recursive call starts its own flag.
                    if (need_field_separator == true)
                    {
                        sb_json_project_tree.append (",");
                    }
                    else
                    {
                        need_field_separator = true;
                    }

                    // The name is read from in_folder_id_map before the null check below, so every
                    // permitted child id needs an entry in that map.
                    sb_json_project_tree.append ("{\"type\":\"fl\", \"id\":" + childFolderId +
                                                 ",\"name\":\"" + CTextUtils.escapeJsonValue (TextEscaper.escapeHtml (in_folder_id_map.get (childFolderId).name)) +
                                                 "\",\"childs\":[");

                    CNameAndIdArrayDescriptor folder_descriptor_recursive = in_folder_id_map.get (childFolderId);

                    // Recurses with the child as the current folder; the child's tests and
                    // reusable testcases are written at the end of that call, inside the child's
                    // childs array.
                    if (folder_descriptor_recursive != null)
                    {
                        /* -------------------------------------------------------- */
                        /* Recursively Iterate folders until all leaves are reached */
                        /* -------------------------------------------------------- */

                        writeFolderChildren (http_session,
                                             in_allowed_urid_vector,
                                             in_folder_id_map,
                                             in_folder_test_ids_id_map,
                                             in_test_id_map,
                                             in_folder_tree_id_map,
                                             in_requirement_id_map,
                                             in_folder_reusable_tc_ids_id_map,
                                             in_reusable_tc_id_map,
                                             in_test_documents_ids_maps,
                                             childFolderId,
                                             folder_descriptor_recursive,
                                             sb_json_project_tree,
                                             in_channel_category_ids_vector,
                                             in_requested_category_id_string,
                                             in_param_n);
                    }

                    // Closes the child folder node once its whole subtree has been appended.
                    sb_json_project_tree.append ("]}");
                }
            }
        }

        // Tests are looked up by the current folder id, regardless of whether the folder
        // descriptor was null.
        CNameAndIdArrayDescriptor test_ids_folder_descriptor = in_folder_test_ids_id_map.get (folder_id);

        if (test_ids_folder_descriptor != null)
        {
            /* -------------------------------------------------------- */
            /* Trace list of test ids in current folder                 */
            /* -------------------------------------------------------- */

            CTraceUtils.trace ((short) 4,
                               GlobalSettings.logLevel,
                               true,
                               "[thread utils  ]  ",
                               "      folder: " + test_ids_folder_descriptor);

            /* -------------------------------------------------------- */
            /* Iterate test ids for current folder                      */
            /* -------------------------------------------------------- */

            for (int tid : (ArrayList<Integer>) test_ids_folder_descriptor.idArray)
            {
                // Looked up before the special-id check, but used only when tid differs from
                // intSettingN.
                TestDescriptor test_descriptor = in_test_id_map.get (tid);

                // The test whose id equals intSettingN is not written as a test. Instead, its
                // testcases are fetched as XML from the su service with in_param_n and written as
                // tc nodes in its place.
                if (tid == GlobalSettings.intSettingN)
                {
                    /* ---------------------------------------------------- */
                    /* Write the testcases read from the XML data           */
                    /* ---------------------------------------------------- */

                    NodeList node_list = CXmlDocumentFactory.getNodeObjListFromXPath (CXmlDocumentFactory.createXMLDoc (ServiceRegistry.getSuService ().getTestcaseListXml (tid, in_param_n)), "//object");

                    // Every object element anywhere in the returned document, matched by the
                    // //object XPath, becomes one tc entry in document order.
                    for (int i = 0; i < node_list.getLength (); i++)
                    {
                        // Each object element must carry id, name, authored, developed, freeze and
                        // index attributes. The id must parse as a decimal int, or parseInt throws
                        // NumberFormatException and the whole tree write stops.
                        int test_case_id = Integer.parseInt (node_list.item (i).getAttributes ().
                                             getNamedItem ("id").getNodeValue ());
                        String name = node_list.item (i).getAttributes ().
                                                     getNamedItem ("name").getNodeValue ();
                        String authored = node_list.item (i).getAttributes ().
                                                     getNamedItem ("authored").getNodeValue ();
                        String developed = node_list.item (i).getAttributes ().
                                                     getNamedItem ("developed").getNodeValue ();
                        String freeze = node_list.item (i).getAttributes ().
                                                     getNamedItem ("freeze").getNodeValue ();
                        String index = node_list.item (i).getAttributes ().
                                                     getNamedItem ("index").getNodeValue ();

                        // The flag may already be true from subfolders or earlier entries, so the
                        // first testcase can still need a leading comma.
                        if (need_field_separator == true)
                        {
                            sb_json_project_tree.append (",");
                        }
                        else
                        {
                            need_field_separator = true;
                        }

                        // authored, developed, freeze and index are inserted unquoted, so their
                        // attribute text must already be a valid JSON literal such as a number or
                        // boolean; only the name is escaped.
                        sb_json_project_tree.append ("{\"type\":\"tc\",\"id\":" + test_case_id +
                                                     ",\"name\":\"" + CTextUtils.escapeJsonValue (TextEscaper.escapeHtml (name)) +
                                                     "\",\"authored\":" + authored + ",\"developed\":" + developed +
                                                     ",\"freeze\":" + freeze + ",\"index\":" + index + "}");
                    }

                    // Skips the regular test handling, so no t node is written for this id.
                    continue;
                }

                // A listed test with no descriptor in in_test_id_map writes nothing and is only
                // traced.
                if (test_descriptor != null)
                {
                    /* ---------------------------------------------------- */
                    /* Trace test descriptor                                */
                    /* ---------------------------------------------------- */

                    CTraceUtils.trace ((short) 4,
                                       GlobalSettings.logLevel,
                                       true,
                                       "[thread utils  ]  ",
                                       "         test: " + test_descriptor);

                    /* ---------------------------------------------------- */
                    /* Compute defects attached to this test over all       */
                    /* connectors                                           */
                    /* ---------------------------------------------------- */

                    ArrayList<Integer> defect_ids_list = new ArrayList<> ();

                    // in_test_documents_ids_maps must have at least nbConnectors entries; entry j
                    // maps a test id to the ids collected for connector j.
                    for (int j = 0; j < GlobalSettings.bugTrackingPropsAlt.nbConnectors; j++)
                    {
                        CIdArrayDescriptor connector_test_ids_descriptor = in_test_documents_ids_maps [j].get (tid);

                        if (connector_test_ids_descriptor != null)
                        {
                            // Ids are concatenated without de-duplication, so an id returned by
                            // two connectors counts twice; connectors giving [5, 7] and [7] yield
                            // nbD 3.
                            defect_ids_list.addAll (connector_test_ids_descriptor.idArray);
                        }
                    }

                    /* ---------------------------------------------------- */
                    /* Write test and attributes                            */
                    /* ---------------------------------------------------- */

                    if (need_field_separator == true)
                    {
                        // Same shared separator as for subfolders and testcases, keeping commas
                        // correct across groups.
                        sb_json_project_tree.append (",");
                    }
                    else
                    {
                        need_field_separator = true;
                    }

                    // nbT is always 1 for a test node, nbTc copies testcaseCount, and nbD is the
                    // id count built above. Numeric fields are concatenated directly, so their
                    // Java string form is what the client receives.
                    sb_json_project_tree.append ("{\"type\":\"t\",\"id\":" + tid +
                                                 ",\"name\":\"" + CTextUtils.escapeJsonValue (TextEscaper.escapeHtml (test_descriptor.name)) + "\"" +
                                                 ",\"status\":" + test_descriptor.status +
                                                 ",\"priority\":" + test_descriptor.priority +
                                                 ",\"freeze\":" + test_descriptor.freeze +
                                                 ",\"exec\":" + test_descriptor.exec +
                                                 ",\"ttype\":" + test_descriptor.type +
                                                 ",\"nbT\":1" +
                                                 ",\"nbTc\":" + test_descriptor.testcaseCount +
                                                 ",\"nbD\":" + defect_ids_list.size () +
                                                 "}");
                }
                else
                {
                    /* ---------------------------------------------------- */
                    /* Trace missing or filtered test descriptor            */
                    /* ---------------------------------------------------- */

                    CTraceUtils.trace ((short) 4,
                                       GlobalSettings.logLevel,
                                       true,
                                       "[thread utils  ]  ",
                                       "missing or filtered test data " + tid);
                }
            }
        }

        // Reusable testcases come after all subfolders and tests and still share the same
        // separator flag.
        CNameAndIdArrayDescriptor reusable_tc_folder_descriptor = in_folder_reusable_tc_ids_id_map.get (folder_id);

        if (reusable_tc_folder_descriptor != null)
        {
            /* -------------------------------------------------------- */
            /* Trace list of reusable testcase ids in current folder    */
            /* -------------------------------------------------------- */

            CTraceUtils.trace ((short) 4,
                               GlobalSettings.logLevel,
                               true,
                               "[thread utils  ]  ",
                               "      folder: " + reusable_tc_folder_descriptor);

            /* -------------------------------------------------------- */
            /* Iterate reusable testcase ids for current folder         */
            /* -------------------------------------------------------- */

            for (int rtid : (ArrayList<Integer>) reusable_tc_folder_descriptor.idArray)
            {
                // Each id from the folder's list is resolved against in_reusable_tc_id_map.
                ReusableTestcaseData reusable_tc_descriptor = in_reusable_tc_id_map.get (rtid);

                // Ids with no data in in_reusable_tc_id_map are traced and otherwise skipped.
                if (reusable_tc_descriptor != null)
                {
                    /* ---------------------------------------------------- */
                    /* Trace reusable testcase descriptor                   */
                    /* ---------------------------------------------------- */

                    CTraceUtils.trace ((short) 4,
                                       GlobalSettings.logLevel,
                                       true,
                                       "[thread utils  ]  ",
                                       "         reusable testcase: " + reusable_tc_descriptor);

                    /* ---------------------------------------------------- */
                    /* Write reusable testcase and attributes               */
                    /* ---------------------------------------------------- */

                    if (need_field_separator == true)
                    {
                        // A comma is needed whenever any subfolder, test or earlier reusable
                        // testcase has already been written in this childs array.
                        sb_json_project_tree.append (",");
                    }
                    else
                    {
                        need_field_separator = true;
                    }

                    // An rt node carries only an id, a name and a constant nbRt of 1, with no
                    // childs array.
                    sb_json_project_tree.append ("{\"type\":\"rt\",\"id\":" + rtid +
                                                 ",\"name\":\"" + CTextUtils.escapeJsonValue (TextEscaper.escapeHtml (reusable_tc_descriptor.name)) + "\"" +
                                                 ",\"nbRt\":1}");
                }
                else
                {
                    /* ---------------------------------------------------- */
                    /* Trace missing or filtered reusable testcase data     */
                    /* ---------------------------------------------------- */

                    CTraceUtils.trace ((short) 4,
                                       GlobalSettings.logLevel,
                                       true,
                                       "[thread utils  ]  ",
                                       "missing or filtered reusable testcase data " + rtid);
                }
            }
        }
    }
}
