package com.bosch.phyd.sdk;

/**
 * Listener interface for classes that want to be notified of progress and status of a firmware
 * image update.
 *
 */
public interface FirmwareUpdateListener {
	/**
	 * Invoked once the update has finished successfully.
	 *
	 * @param session Session that initiated the events.
	 */
	void onSuccessfullyFinishedUpdate(FirmwareUpdateSession session);

	/**
	 * Invoked after every 128 byte block of the image is dequeued.
	 *
	 * @param session Session that initiated the events.
	 * @param progress Progress of the update (range between 0 and 1).
	 */
	void onProgress(FirmwareUpdateSession session, double progress, FirmwarePartition partition);

	/**
	 * Invoked once the update has been installed on a partition.
	 *
	 * @param session Session that initiated the events.
	 * @param partition Partition that has been updated.
	 */
	void onInstalledUpdateOnPartition(FirmwareUpdateSession session, FirmwarePartition partition);

	/**
	 * Invoked once device responds after sending image update messages.
	 *
	 * @param session Session that initiated the events.
	 * @param partition Partition being updated.
	 * @param returnCode Response code indicating how update has progressed.
	 */
	void onFailedToInstallUpdateOnPartition(FirmwareUpdateSession session, FirmwarePartition partition, PublishResponseReturnCode returnCode);

	/**
	 * Invoked once new partition update is started.
	 *
	 * @param session Session that initiated the events.
	 * @param partition Partition being updated.
	 */
	void onWillStartInstallationOnPartition(FirmwareUpdateSession session, FirmwarePartition partition);
}
