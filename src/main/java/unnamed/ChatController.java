/*
 * Handles the account's own chat session: it sends protocol requests through PollTask2.protocol,
 * with itself as the reply listener, and reacts to incoming events in onEvent by their sequence
 * number. A sync result for the own uin goes to switchSession, which applies it to the buddy list
 * and rebinds roomInfo. Avatar pictures are fetched over HTTP through sender, and onReply stores
 * the decoded bytes in the profile. faceId, avatarPending and avatarTime carry state from the
 * request side (requestFace, switchSession, the image-info event) to onReply.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public final class ChatController implements EventListener, DataListener {
	public SyncResultEvent session;
	public RecordCursor roomInfo;
	/**
	 * While true, pollStatus sends nothing; resetState sets it and endInitial clears it.
	 */
	private boolean initial;
	/**
	 * Only incremented by pollStatus after a send, so after one send it stays 1 and blocks further
	 * sends until resetState sets it back to 0.
	 */
	private int retryCount;
	/**
	 * Null after construction; requestFace and the image-info branch submit through it, so it must
	 * be assigned before either runs.
	 */
	NetworkChecker sender;
	public long avatarTime;
	private String nickname;
	/**
	 * Face slot waiting to be saved to the profile by onReply; -1 means none.
	 */
	public short faceId;
	public boolean avatarPending;
	public long timestamp;
	public long score;

	ChatController() {
		initial = true;
		retryCount = 0;
		session = null;
		roomInfo = null;
		sender = null;
		avatarTime = 0L;
		nickname = "";
		faceId = -1;
		avatarPending = false;
	}

	public final void sendLogin() {
		// Asks for one item: type 1 for the own uin with flag 1, and drops any pending avatar
		// save.
		byte[] types = new byte[1];
		long[] requestIds = new long[1];
		types[0] = 1;
		requestIds[0] = PollTask2.getProfileUin();

		byte[] flags = new byte[1];
		this.avatarPending = false;
		flags[0] = 1;
		PollTask2.protocol.sendBytesLongsBytes(types, requestIds, flags, this);
	}

	/**
	 * Resets the polling state, and only when the buddy list had no sync applied does it re-send
	 * the profile pair and take over the session's slot. It then requests data for the own uin,
	 * applies the session and points roomInfo at it.
	 */
	private synchronized void switchSession(SyncResultEvent newSession) {
		// Read before applySync below, so it reflects the state before this session.
		boolean wasDisconnected = !PollTask2.buddyList.isSyncApplied();

		this.resetState();
		if (wasDisconnected) {
			PollTask2.protocol.sendLongPairs(new long[] { PollTask2.buddyList.getProfileUin() },
					new long[] { PollTask2.buddyList.getProfileLongC4() }, this);

			int currentSlot;
			// A slot that differs from the stored one marks the avatar as pending, so a later
			// read-state event fetches the new face.
			if ((currentSlot = PollTask2.buddyList.getProfileIntB4()) != newSession.slot) {
				this.avatarPending = true;
			}

			this.faceId = newSession.slot;
			// The slot moves into faceId and is cleared on the event object.
			newSession.slot = -1;
			PollTask2.protocol.sendByteShortLong((byte) 2, (short) 0, PollTask2.getProfileUin(), this);
		}

		PollTask2.protocol.sendLongs(new long[] { PollTask2.buddyList.getProfileUin() }, this);
		PollTask2.protocol.sendLongFetch(PollTask2.buddyList.getProfileUin(), this);
		this.session = newSession;
		PollTask2.buddyList.applySync(newSession);
		// The cursor is built once and afterwards only rebound, so its name field survives session
		// changes.
		if (this.roomInfo == null) {
			Object message = PollTask2.buddyList.buildLoginNode();
			this.roomInfo = new RecordCursor(message, newSession);
		} else {
			this.roomInfo.setSession(newSession);
		}

		if (PollTask2.views != null) {
			PollTask2.views.refresh();
		}
	}

	public final void sendStatus(short status) {
		PollTask2.protocol.sendShort(status, this);
	}

	public final void sendRoomKey() {
		PollTask2.protocol.sendString(this.roomInfo.name, this);
	}

	public final void setNickname(String nickname) {
		this.nickname = nickname;
		PollTask2.protocol.sendString(nickname, this);
	}

	/**
	 * With no session yet, this leaves the initial phase and replaces roomInfo with a cursor that
	 * has a null session.
	 */
	public final synchronized RecordCursor getRoomInfo() {
		if (this.roomInfo == null || this.session == null) {
			this.endInitial();
			this.roomInfo = new RecordCursor(PollTask2.buddyList.buildLoginNode(), null);
		}

		return this.roomInfo;
	}

	public final void endInitial() {
		if (this.initial) {
			this.initial = false;
		}

	}

	public void resetState() {
		this.initial = true;
		this.retryCount = 0;
	}

	public final void pollStatus() {
		// Example: after endInitial with retryCount 0, one status request is sent and retryCount
		// becomes 1; later calls send nothing until resetState.
		if (!this.initial && this.retryCount % 10 == 0) {
			PollTask2.protocol.sendLongShort(PollTask2.buddyList.getProfileUin(),
					PollTask2.buddyList.isSyncApplied() ? (short) 2 : (short) 3, this);
			++this.retryCount;
		}

	}

	/** Frames that are events go to onEvent; the replies this controller asks for all are. */
	public final void onPacket(PacketFrame frame) {
		if (frame instanceof Event) {
			this.onEvent((Event) frame);
		}
	}

	public final void onEvent(Event event) {
		// Type 1 events are command errors and are only logged; all other types dispatch on the
		// sequence number.
		if (event.type != 1) {
			switch (event.sequence) {
			case 87:
				return;
			case 90:
				if (event.type != 0) {
					return;
				}

				SyncResultEvent syncEvent;
				switch ((syncEvent = (SyncResultEvent) event).kind) {
				case 2:
				case 3:
					// Sync results for other uins are ignored.
					if (syncEvent.uin == PollTask2.buddyList.getProfileUin()) {
						this.switchSession(syncEvent);
					}

					return;
				case 1:
					break;
				default:
					return;
				}
				break;
			case 106:
				if (event.type != 0) {
					return;
				}

				StatusChangeEvent it;
				switch ((it = (StatusChangeEvent) event).kind) {
				case 1:
					boolean online;
					// Code 0 counts as success: the nickname last given to setNickname is saved to
					// the profile and the view goes to mode 0; any other code shows mode 1.
					if (it.code == 0) {
						PollTask2.buddyList.setProfileDescription(this.nickname, 0L);
						online = true;
					} else {
						online = false;
					}

					if (PollTask2.views != null) {
						PollTask2.views.setMode(online ? 0 : 1);
					}
					return;
				case 3:
					long[] ids = it.ids;
					long[] values = it.values;
					String[] names = it.names;
					// Accepted only when the three arrays match in length, are non-empty and the
					// first id is the own uin.
					if (ids.length == values.length && ids.length == names.length && ids.length > 0
							&& ids[0] == PollTask2.buddyList.getProfileUin()) {
						if (this.roomInfo != null) {
							this.roomInfo.name = names[0];
						}

						PollTask2.buddyList.setProfileDescription(names[0], values[0]);
					}

					return;
				default:
					return;
				}
			case 114:
				ReadStateEvent readState;
				if ((readState = (ReadStateEvent) event).kind == 2) {
					// If bit 12 is set, the login request is sent again; otherwise a pending
					// avatar is fetched.
					if (CacheRecord.hasBit(readState.data, (byte) 12)) {
						this.sendLogin();
						return;
					}

					if (this.avatarPending) {
						this.requestFace(this.faceId);
						break;
					}

					return;
				}

				return;
			case 130:
				ImageInfo info;
				if ((info = (ImageInfo) event).mode == 0 && info.status > 0
						&& info.positions[0] > PollTask2.buddyList.getProfileTime()) {
					this.avatarTime = info.positions[0];
					if (info.length > 0L && info.offsets != null && info.status > 0) {
						if (PollTask2.isValidUin(info.offsets[0])) {
							try {
								// the server address is packed into a long, lowest byte first
								long address = info.length;
								StringBuffer buffer = new StringBuffer(16);

								for (int i = 3; i >= 0; --i) {
									buffer.append(address % 256L);
									address /= 256L;
									if (i != 0) {
										buffer.append('.');
									}
								}

								String host;
								if ((host = buffer.toString()) != null && host.length() != 0) {
									String url = (new StringBuffer()).append("http://").append(host)
											.append(":80/GetFile").toString();
									(buffer = new StringBuffer()).append("VERSION=").append(1)
											.append("&SRCUSERTYPE=").append(1).append("&SRCUIN=")
											.append(PollTask2.buddyList.getProfileUin()).append("&DSTUSERTYPE=")
											.append(1).append("&DSTUIN=").append(info.offsets[0])
											.append("&IMAGETYPE=").append(1).append("&SIGNSTRING=")
											.append(info.title).append("&SRC-IMAGE-TYPE=")
											.append(ImageInfo.FORMAT_NAMES[info.keys[0]])
											.append("&TO-IMAGE-TYPE=").append("PNG");
									byte[] body = ByteUtil.toBytes(buffer.toString());
									HttpRequest request = new HttpRequest(url, body, this, true);
									request.method = "POST";
									request.addHeader("Content-Length", (new StringBuffer()).append("").append(body.length).toString());
									request.addHeader("Content-Type", "application/x-www-form-urlencoded");
									this.sender.submit(request);
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}
					break;
				}

				return;
			case 131:
				if (event.type != 0) {
					return;
				}

				TimestampEvent timestampEvent;
				// Only the first timestamp is stored.
				long time = (timestampEvent = (TimestampEvent) event).timestamps[0];
				PollTask2.buddyList.setProfileLongG(time);
				return;
			case 142:
				ScoreEvent scoreEvent;
				if ((scoreEvent = (ScoreEvent) event).values != null && scoreEvent.values.length > 0) {
					// Scores above 99 are capped, so 150 is stored as 99.
					long capped = Math.min(scoreEvent.values[0], 99L);
					this.score = capped;
					return;
				}

				return;
			default:
				return;
			}
		} else {
			ErrorReport.logCommandError(event.sequence, event.label);
		}
	}

	public final void requestFace(short faceId) {
		// Negative slots are ignored.
		if (faceId >= 0) {
			this.faceId = faceId;
			this.avatarPending = true;
			HttpRequest request = new HttpRequest((new StringBuffer())
					.append(Config.getUrlPrefix((byte) 42)).append(this.faceId / 3 + 1).append(".png").toString(),
					null, this, true);
			request.method = "GET";
			request.addHeader("Content-Type", "application/x-www-form-urlencoded");
			this.sender.submit(request);
			// Cleared so that a later reply stores time 0 unless new image info sets it again.
			this.avatarTime = 0L;
		}
	}

	public final void onReply(HttpRequest request, HttpRequest response) {
		byte[] body;
		if ((body = response.getBody()) != null) {
			// Replies are dropped when logged out or when the body is exactly 4 bytes long.
			if (!PollTask2.isLoggedIn()) {
				return;
			}

			if (body.length == 4) {
				return;
			}

			try {
				// only store data that decodes as an image
				Image.createImage(body, 0, body.length);
				// A pending avatar is saved with time 0; any other image is saved with the time
				// from the image-info event.
				if (this.avatarPending) {
					PollTask2.buddyList.setProfileBytes(body, 0L);
					this.avatarPending = false;
				} else {
					PollTask2.buddyList.setProfileBytes(body, this.avatarTime);
				}

				// The slot is saved along with the image and then cleared.
				PollTask2.buddyList.setProfileShortB4(this.faceId);
				this.faceId = -1;
				if (PollTask2.views != null) {
					PollTask2.views.setMode(0);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
	}

	public final void onError(HttpRequest request, HttpRequest response) {
	}

	/**
	 * Accepts every attempt.
	 */
	public final boolean onCheck(HttpRequest request, HttpRequest response, int attempt) {
		return true;
	}

	public final void sendBytes(byte[] data) {
		PollTask2.protocol.sendBytes(data, this);
	}

	public final void setTimestamp(long value) {
		// Stored values are capped at 99.
		this.timestamp = Math.min(value, 99L);
	}
}
