package com.bosch.phyd.sdk;

/**
 * Contains data about an update that is performed on a device. It manages data chunks that make
 * up a binary image and keeps track of firmware update messages that may be sent to a device. It
 * also informs the caller of the status of firmware update.
 *
 */
@SuppressWarnings("WeakerAccess")
public final class FirmwareUpdateSession {
	private FirmwareUpdateListener listener;
	private DeviceConnection connection;
	private int chunkIndex;
	private byte[] partition0Data;
	private byte[] partition1Data;
	private byte[][] chunks;
	private FirmwarePartition currentPartition;
	private boolean updating;
	private int updateCount;

	/**
	 * Clears the session on the device before notifying the listener, which receives
	 * onSuccessfullyFinishedUpdate.
	 */
	private void notifyComplete() {
        connection.getContextRef().get().clearSession();
		listener.onSuccessfullyFinishedUpdate(this);
	}

	void start() {
		updating = true;
		listener.onInstalledUpdateOnPartition(this, currentPartition);
		notifyComplete();
	}

	/**
	 * Resets progress and splits the chosen partition image into 128-byte chunks; any other
	 * partition keeps the previous chunks.
	 */
	void startUpdatingPartition(FirmwarePartition partition) {
		chunkIndex = 0;
		currentPartition = partition;
		updateCount++;
		updating = false;
		// Example: a 300-byte image gives chunks of 128, 128 and 44 bytes.
		if (FirmwarePartition.PARTITION_0 == partition) {
			chunks = ByteUtils.chunk(partition0Data, 128);
		}
		else if (FirmwarePartition.PARTITION_1 == partition) {
			chunks = ByteUtils.chunk(partition1Data, 128);
		}
		listener.onWillStartInstallationOnPartition(this, partition);
	}

	void notifyResponse(PublishResponseReturnCode code) {
        connection.getContextRef().get().clearSession();
		listener.onFailedToInstallUpdateOnPartition(this, currentPartition, code);
	}

	/**
	 * Flag indicating whether there is more data to upload.
	 *
	 * @return <tt>true</tt>, if there are more data chunks to be uploaded.
	 * <tt>false</tt>, upload has been completed.
	 */
	boolean hasMoreChunks() {
		if (chunks == null) {
			return false;
		}
		return chunks.length > chunkIndex;
	}

	/**
	 * Dequeues a update message from the queue.
	 *
	 * @return Dequeued update message.
	 *
	 * @throws IllegalStateException If the message was dequeued before
	 *                               a {@link com.bosch.phyd.sdk.FirmwarePartition} was specified.
	 * @throws RuntimeException      If there are no more update messages to be dequeued.
	 */
	BinaryMessage nextChunk() {
		if (chunks == null) {
			throw new IllegalStateException("Trying to dequeue a message prior to calling startUpdatingPartition().");
		}
		if (!hasMoreChunks()) {
			throw new RuntimeException("Trying to dequeue a message that is not available.");
		}
		// The index is advanced before progress is reported, so after the last chunk progress is
		// exactly 1.0.
		int currentIndex = chunkIndex;
		chunkIndex++;
		listener.onProgress(this, getProgress(), currentPartition);
		return new UpdateChunkMessage(currentIndex, chunks[currentIndex]);
	}

	/**
	 * Returns the progress of upload as a value between 0 and 1.
	 */
	double getProgress() {
		if (chunks == null) {
			return 0;
		}
		else {
			// Example: 2 of 3 chunks dequeued gives 0.667.
			return (double)chunkIndex / chunks.length;
		}
	}

	boolean isUpdating() {
		return updating;
	}

	public DeviceConnection getConnection() {
		return connection;
	}

}
