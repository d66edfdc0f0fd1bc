package acme;

import com.zenrano.xcommon.type.descriptor.CDescriptor;

/**
 * A document: name, freeze state and who locked it; a document that is a link carries the id of
 * the content it points to.
 */
public class DocumentDescriptor extends CDescriptor
{
	public String name;
	public int lockedById;
	public String lockedByName;
	public short freeze;
	public boolean link;
	public int contentId;

	public DocumentDescriptor(String name, int lockedById, String lockedByName, short freeze)
	{
		this.name = name;
		this.lockedById = lockedById;
		this.lockedByName = lockedByName;
		this.freeze = freeze;
	}

	public DocumentDescriptor(String name, boolean link, int contentId, short freeze)
	{
		this.name = name;
		this.link = link;
		this.contentId = contentId;
		this.freeze = freeze;
	}
}
