package com.bosch.phyd.sdk;

/**
 * Listener interface for classes that want to be notified of progress and status of a firmware
 * image update.
 *
 */
public interface FirmwareUpdateListener {
	/**
	 * Invoked once update starts.
	 *
	 * @param session Session that initiated the events.
	 */
	void onUpdateStarted(FirmwareUpdateSession session);

	/**
	 * Invoked after every 128 byte block of the image is dequeued.
	 *
	 * @param session Session that initiated the events.
	 * @param progress Progress of the update (range between 0 and 1).
	 */
	void onProgress(FirmwareUpdateSession session, double progress, FirmwarePartition partition);

	/**
	 * Invoked once new partition update is started.
	 *
	 * @param session Session that initiated the events.
	 * @param partition Partition being updated.
	 */
	void onPartitionStarted(FirmwareUpdateSession session, FirmwarePartition partition);

	/**
	 * Invoked once device responds after sending image update messages.
	 *
	 * @param session Session that initiated the events.
	 * @param partition Partition being updated.
	 * @param returnCode Response code indicating how update has progressed.
	 */
	void onResponse2(FirmwareUpdateSession session, FirmwarePartition partition, PublishResponseReturnCode returnCode);

	/**
	 * Invoked once current partition has been uploaded succesfully.
	 *
	 * @param session Session that initiated the events.
	 * @param partition Partition that has been updated.
	 */
	void onPartitionCompleted(FirmwareUpdateSession session, FirmwarePartition partition);
}
