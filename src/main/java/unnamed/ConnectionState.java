package unnamed;

public final class ConnectionState {
	public static final int PROTOCOL_VERSION = 2016;
	public int id = 0;
	/**
	 * -1 marks fields not yet set.
	 */
	public int status = -1;
	public long createdAt = -1L;
	public long updatedAt = -1L;
	public int type = -1;
	public int count = -1;
	public int flags = -1;
	public int level = -1;
	public boolean hidden = false;
	public long lastSeen = -1L;
	public long lastSync = -1L;
	public byte[] rawData = null;
	public byte[] signature;
	public String text = "";
	public String author = "";
	public String title;
	public byte[] thumbnail;
	public String url;
	public String fileName;
	public byte[] hash;
	public boolean locked = false;
	public byte kind;
	public long time = 0L;
	public long offset = 0L;
	public long size = 0L;
	public long position = 0L;
	public FileSource pending= null;
	public ResourceHandle resource = null;
	/**
	 * Base URL of the transfer server for the current upload or download.
	 */
	public String endUrl;
	public HttpRequest downloadRequest;
	public HttpRequest uploadRequest;
	public long startTime = 0L;
	public long endTime = 0L;
	public byte priority = 0;

	public ConnectionState() {
		// take the next id from the persisted account counter
		Account account = PollTask2.saveState;
		// Each new instance raises and saves the account counter before taking its id, so ids
		// start at the stored value plus 1 and every construction writes to storage.
		++account.score;
		RmsStorage.saveGlobal(account);
		this.id = account.score;
	}

	public final int getId() {
		return this.id;
	}

	public final String getText() {
		return this.text;
	}

	public final int getStatus() {
		return this.status;
	}

	public final long getTime() {
		return this.time;
	}

	public final int getCount() {
		return this.count;
	}

	public final long getOffset() {
		return this.offset;
	}

	public final long getSize() {
		return this.size;
	}

	/**
	 * The transfer phase, kept in count (for example 0 offered, 3 sending, 28 offered to us, 30
	 * receiving, 35 accepted).
	 */
	public final int getPhase() {
		return this.count;
	}

	/** The file type, kept in status: 1 a file, 2 a picture, 3 a voice message. */
	public final int getKind() {
		return this.status;
	}

	/** The file length in bytes, kept in time. */
	public final long getTotalSize() {
		return this.time;
	}

	/** Bytes received so far by a download. */
	public final long getReceived() {
		return this.offset;
	}

	/** Bytes of an upload shown as sent so far. */
	public final long getSent() {
		return this.size;
	}

	/**
	 * Nulls each handle after closing it, so a second call closes nothing; size is kept.
	 */
	public final void release() {
		if (this.resource != null) {
			this.resource.release();
			this.resource = null;
		}

		if (this.pending != null) {
			this.pending.close();
			this.pending = null;
		}

		this.time = 0L;
		this.offset = 0L;
	}

	/**
	 * Two states match by id alone.
	 */
	public final boolean sameIdAs(ConnectionState other) {
		int ownId = this.id;
		if (ownId == other.id) {
			return true;
		} else {
			return false;
		}
	}
}
