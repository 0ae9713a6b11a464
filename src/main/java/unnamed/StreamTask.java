package unnamed;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public final class StreamTask implements Runnable, Persistable
{
	private int type;
	private byte[] payload;
	private boolean immediate;
	private boolean cached;
	private Object lock;
	public boolean written;
	public boolean read;
	private CharUtil source;
	private SavedSearchBrowser owner;

	public final boolean isVisible()
	{
		return this.cached;
	}

	public final boolean isEnabled()
	{
		return this.immediate;
	}

	public final int getKind()
	{
		return this.type;
	}

	/**
	 * These steps run in order on the owner: add the page, then show it (its list opens, or the
	 * state kept while paging comes back); a reply, unlike a page read back, selects as it shows.
	 */
	public void run()
	{
		this.owner.addPage(this.source);
		this.owner.showResult(source, source.showDetails);
	}

	public final void writeTo(DataOutput out) throws IOException
	{
		out.write(this.payload);
		this.written = true;
		if (this.lock != null)
		{
			synchronized (this.lock)
			{
				this.lock.notifyAll();
			}
		}
	}

	/**
	 * Nothing is read from the input; the call only sets the read flag, wakes waiters, and always
	 * reports success.
	 */
	public final boolean readFrom(DataInput in)
	{
		this.read = true;
		if (this.lock == null)
		{
			return true;
		} else
		{
			synchronized (this.lock)
			{
				this.lock.notifyAll();
			}
			return true;
		}
	}

	public StreamTask(int type, byte[] payload, boolean immediate, boolean cached)
	{
		this(type, payload, immediate, cached, null);
	}

	public StreamTask(int type, byte[] payload, boolean immediate, boolean cached, Object lock)
	{
		this.type = type;
		this.payload = payload;
		this.immediate = immediate;
		this.cached = cached;
		this.lock = lock;
	}

	public StreamTask(SavedSearchBrowser owner, CharUtil source)
	{
		this.owner = owner;
		this.source = source;
	}
}
