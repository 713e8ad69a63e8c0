/*
 * Holds a relation between strings as two adjacency maps: forward from each element to its targets
 * and backward from each target to its sources, kept in step by add. join composes two relations,
 * while size, toString and reflectiveElements walk only the forward map.
 */
package oracle.dbtools.extension.project.commands.export;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class BinaryRelation {

	Map<String,Set<String>> forward = new HashMap<String,Set<String>>();
	Map<String,Set<String>> backward = new HashMap<String,Set<String>>();	

	/**
	 * Relational composition: (from,to) is in the result when r1 has from->mid and r2 has mid->to.
	 * For example, a->b in r1 and b->c in r2 give a->c, and repeated pairs collapse because
	 * targets are sets.
	 */
	public static	BinaryRelation join(BinaryRelation r1, BinaryRelation r2) {
		BinaryRelation ret = new BinaryRelation();
		for (String from: r1.forward.keySet()) {
			for (String mid: r1.forward.get(from)) {
				Set<String> tmp =  r2.forward.get(mid);
				if (tmp != null) {
					for (String to : tmp) {						
							ret.add(from, to);						
					}
				}
			}
		}
		return ret;
	}

	/**
	 * Updates both maps so that backward stays the exact inverse of forward; adding the same pair
	 * twice changes nothing.
	 */
	public void add(String from,String to) {
		Set<String> tmp = forward.get(from);
		if (tmp == null) {
			tmp = new HashSet<String>();
			forward.put(from, tmp);
		}
		tmp.add(to);		
		tmp = backward.get(to);
		if (tmp == null) {
			tmp = new HashSet<String>();
			backward.put(to, tmp);
		}
		tmp.add(from);		
	}

	public String toString() {
		StringBuilder ret = new StringBuilder();
		for (String from: forward.keySet()) {
			for (String to : forward.get(from)) {
				ret.append(from+" ---> "+to+"\n");
			}
		}
		return ret.toString();
	}

	/**
	 * Counts pairs, not keys, so a->b and a->c give 2.
	 */
	public int size() {
		int ret = 0;
		for (String from: forward.keySet()) {
			for (String to : forward.get(from)) {
				ret++;
			}
		}
		return ret;
	}

	/**
	 * Collects each x with a pair (x,x), that is, the elements related to themselves.
	 */
	public Set<String> reflectiveElements() {
		Set<String> ret = new HashSet<String>();
		for (String from: forward.keySet()) {
			for (String to : forward.get(from)) {
				if (from.equals(to)) {
					ret.add(from);
				}
			}
		}
		return ret;
	}	
}
