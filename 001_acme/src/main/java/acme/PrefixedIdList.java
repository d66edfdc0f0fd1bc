/*
 * Formats one id or a list of ids, each with the prefix that ExportScope.getIdPrefix returns for
 * the given export scope.
 */
package acme;

import java.util.ArrayList;
import java.util.Vector;

// Formats ids as "[<prefix><id>]" entries separated by ", "
public class PrefixedIdList implements
	ReportExportable
{
	private final String prefix;
	private final ArrayList<Integer> values;
	
	public PrefixedIdList(
			short exportScope,
		    int id
	){
		values = new ArrayList<Integer>();
		values.add(id);
		this.prefix = ExportScope.getIdPrefix(exportScope);
	}
	
	public PrefixedIdList(
			short exportScope,
		    Vector items
	){
		// The Vector is copied into a new ArrayList.
		this(
			exportScope,
		    new ArrayList<Integer>(items)
		);
	}
			
	public PrefixedIdList(
			short exportScope,
		    ArrayList<Integer> items
	){
		// The caller's list itself is kept, so later changes to it show up in format.
		this.values = items;
		this.prefix = ExportScope.getIdPrefix(exportScope);
	}
	
	public String format(){
		if(values == null){
			return null;
		}
		int count = values.size();
		// A null or empty list gives null, not an empty string. Example: prefix P and ids 3 and 7
		// give "[P3], [P7]".
		if(count == 0){
			return null;
		}
		if(count == 1){
			return "[" + prefix + values.get(0) + "]";
		}
		StringBuffer sb = new StringBuffer();
		for(int i = 0; i < count; i++){
			sb.append("[");
			sb.append(prefix);
			sb.append(values.get(i));
			sb.append("]");
			if(i < (count - 1)){
				sb.append(", ");
			}
		}
		return sb.toString();
	}
}
