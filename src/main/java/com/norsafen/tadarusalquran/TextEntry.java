/*
 * A text record tied to its owner. Every string field starts empty and tags starts as an empty
 * list, so none of them begins null.
 */
package com.norsafen.tadarusalquran;

import java.util.ArrayList;
import java.util.List;

final class TextEntry 
{
    final EntryOwner owner;
	String title;
	String summary;
	String category;
	String source;
	List<String> tags;
    
    TextEntry(EntryOwner owner)
	{
		this.owner = owner;
		title = "";
		summary = "";
		category = "";
		source = "";
		this.tags = new ArrayList<String>();
	}
}
