/*
 * Aligns two ordered lists of definition nodes, old and new, and sorts the differences into add,
 * modify, delete and rename, keyed by the name token found nameIndex tokens into each definition.
 * The constructor walks both lists in step; when the current pair is neither equal, same-named,
 * nor alike in type and constraint, match finds the next pair that lines up, and everything
 * skipped before it is recorded as deleted or added.
 */
package oracle.dbtools.extension.project.core.diff;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import oracle.arbori.util.Service;
import oracle.dbtools.parser.LexerToken;
import oracle.dbtools.parser.ParseNode;
import oracle.dbtools.parser.Parsed;

public abstract class ParseDiff {
	public Map<String,String> add = new TreeMap<>();
	public Map<String,String> modify = new TreeMap<>();
	public List<String> delete = new LinkedList<>();
	public Map<String,String> rename = new TreeMap<>();

	public abstract int nameIndex();

	public ParseDiff(List<ParseNode> list1, Parsed parsed1, List<ParseNode> list2, Parsed parsed2) {

		int index1=0;
		int index2=0;

		while(index1<list1.size() && index2<list2.size()) {

			String def1=parsed1.content(list1.get(index1));
			String def2=parsed2.content(list2.get(index2));

			if (LexerToken.equals(def1, def2)) {    // definitions equal, move to next index
				index1++;index2++;
				continue;
			}
			ColProperties props1=new ColProperties(parsed1,list1.get(index1));
			ColProperties props2=new ColProperties(parsed2,list2.get(index2));

			// A matching name means the definition changed in place; the reduced new text is
			// stored under the old name.
			if (ColProperties.sameName(props1, props2)) {
				modify.put(parsed1.getSrc().get(list1.get(index1).from+nameIndex()).content,new ColProperties(parsed2,list2.get(index2)).reduce(props1));
				index1++;index2++;
				continue;
			}
			if (ColProperties.sameType(props1, props2) && ColProperties.sameConstraint(props1, props2)) {
				rename.put(parsed1.getSrc().get(list1.get(index1).from+nameIndex()).content,parsed2.getSrc().get(list2.get(index2).from+nameIndex()).content);
				index1++;index2++;
				continue;
			}
			// Example: old [a,b,c] and new [a,x,c] with b and x unrelated; match returns (2,2) at
			// c, so b is deleted and x added. With no match the loop stops and the call below
			// takes the rest.
			long pair=match(list1, parsed1, list2, parsed2, index1, index2);
			if (pair<0) break;
			int end1=Service.lX(pair);
			int end2=Service.lY(pair);

			addDelete(list1, parsed1, list2, parsed2, index1, index2, end1, end2);

			index1=end1;
			index2=end2;

		}
		// Records whatever remains on either side once one list runs out or no match was found.
		addDelete(list1, parsed1, list2, parsed2, index1, index2, list1.size(), list2.size());
	}

	void addDelete(List<ParseNode> list1, Parsed parsed1, List<ParseNode> list2,
			Parsed parsed2, int index1, int index2, int end1, int end2) {
		for (int i=index1; i<end1; i++) {
			delete.add(parsed1.getSrc().get(list1.get(i).from+nameIndex()).content);
		}
		for (int i=index2; i<end2; i++) {
			ColProperties props1=null;
			if (index1<list1.size()) {
				props1=new ColProperties(parsed1,list1.get(index1));
			}
			add.put(parsed2.getSrc().get(list2.get(i).from+nameIndex()).content,new ColProperties(parsed2,list2.get(i)).reduce(props1));
		}
	}


	/**
	 * Tries every remaining new entry against each old entry in turn and packs the first aligning
	 * pair into a long with Service.lPair; -1 means none.
	 */
	long match(List<ParseNode> list1, Parsed parsed1, List<ParseNode> list2, Parsed parsed2, int index1, int index2) {
		final int startIndex2=index2;
		while(index1<list1.size() && index2<list2.size()) {

			String def1=parsed1.content(list1.get(index1));
			String def2=parsed2.content(list2.get(index2));

			if (LexerToken.equals(def1, def2)) {
				return Service.lPair(index1,index2);
			}
			ColProperties props1=new ColProperties(parsed1,list1.get(index1));
			ColProperties props2=new ColProperties(parsed2,list2.get(index2));
			if (ColProperties.sameType(props1, props2) && ColProperties.sameConstraint(props1, props2)) {
				return Service.lPair(index1,index2);
			}
			if (ColProperties.sameName(props1, props2)) {
				return Service.lPair(index1,index2);
			}
			index2++;
			if (index2==list2.size()) {
				index2=startIndex2;
				index1++;
			}
		}
		return -1;
	}
}
