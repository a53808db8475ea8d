/*
 * Keeps packs in a Vector in insertion order and treats two packs as one entry when their pack id
 * and space match, so add keeps each id/space pair at most once. Lookups scan the vector in order,
 * and values and toArray copy out the pack references in that order.
 */
package com.quadaza.mowbly.pack;

import java.util.Enumeration;
import java.util.Vector;

/**
 * Provides a Map like interface to a vector of packs, keyed by pack id and space.
 */
public class PackMap {
	/**
	 * Each entry captures its pack's id and space when it is wrapped, so changing a pack's id or
	 * space after adding it does not rekey its entry.
	 */
	private Vector<PackElement> elements = new Vector<PackMap.PackElement>();
	
	public boolean isEmpty(){
		return (elements.isEmpty());
	}
	
	public void clear(){
		elements.removeAllElements();
	}
	
	public Pack get(long packId, String space){
		Enumeration<PackElement> enumeration = elements.elements();
		while(enumeration.hasMoreElements()){
			PackElement packElement = enumeration.nextElement();
			if(packElement.packId == packId && packElement.space.equals(space)){
				return packElement.pack;
			}
		}
		return null;
	}
	
	public void add(Pack pack){
		// An existing entry with the same id and space is replaced at its current position, which
		// keeps the order and avoids a duplicate.
		if(contains(pack)){
			int index = elements.indexOf(new PackElement(pack));
			elements.set(index, new PackElement(pack));
		}else{
			elements.addElement(new PackElement(pack));
		}
	}
	
	public void remove(Pack pack){
		elements.removeElement(new PackElement(pack));
	}
	
	public boolean contains(Pack pack){
		return elements.contains(new PackElement(pack));
	}
	
	public Vector<Pack> values(){
		Vector<Pack> packs = new Vector<Pack>();
		Enumeration<PackElement> enumeration = elements.elements();
		while(enumeration.hasMoreElements()){
			packs.addElement(enumeration.nextElement().pack);
		}
		return packs;
	}
	
	public Pack[] toArray(){
		Vector<Pack> vector = values();
		Pack[] array = new Pack[vector.size()];
		vector.copyInto(array);
		return array;
	}
	
	public void add(Pack element, int fromIndex, int toIndex){
		if(fromIndex==-1){
			elements.insertElementAt(new PackElement(element), toIndex);
		}else if(fromIndex==toIndex){
			elements.set(fromIndex, new PackElement(element));
		}else{
			elements.remove(fromIndex);
			// Moving forward removes first, so later entries shift down by one: with [A,B,C,D,E],
			// from 1 to 4 removes B, giving [A,C,D,E], then inserts at 3, giving [A,C,D,B,E].
			elements.insertElementAt(new PackElement(element), toIndex - (fromIndex<toIndex? 1: 0));
		}
	}
	
	class PackElement {
		long packId;
		String space;
		Pack pack;

		PackElement(Pack pack) {
			this.packId = pack.getPackId();
			this.space = pack.getSpace();
			this.pack = pack;
		}

		/**
		 * Only id and space are compared, never the pack object; contains, indexOf and
		 * removeElement rely on this.
		 */
		@Override
		public boolean equals(Object obj) {
			if (obj == this) {
				return true;
			}
			if (obj == null || !(obj instanceof PackElement)) {
				return false;
			}
			PackElement test = (PackElement) obj;
			return (this.packId == test.packId
						&& this.space.equals(test.space));
		}
	}
}
