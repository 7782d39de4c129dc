package com.bosch.phyd.sdk;

import android.content.Context;

/**
 * This class holds the SDK-wide state that is created from an {@link SdkConfiguration}.
 */
public class SdkContext
{
	private static SdkContext instance;
	private SdkConfiguration configuration;
	private DeviceManager handler;
	private FirmwareUpdateSession session;

	public SdkContext(SdkConfiguration configuration) {
		this.configuration = configuration;
	}

    /**
     * If the SdkContext has been initialized by the client, this method will give us its instance.
     * @return SdkContext
     */
    @SuppressWarnings("WeakerAccess")
	public static synchronized SdkContext getInstance() {
		if (!isInitialized()) {
			throw new RuntimeException("SdkContext has not been initialized");
		}
		return instance;
	}

    /**
     * This method initializes the SDK. It throws if the SDK has already been initialized.
     * @param configuration SdkConfiguration
     */
    public static void initialize(SdkConfiguration configuration) {
		if (isInitialized()) {
			throw new RuntimeException("SdkContext has already been initialized");
		}
		// The instance is stored before the handler is set, so code run by these calls can reach
		// it through getInstance.
		instance = new SdkContext(configuration);
		instance.setHandler(new SharedConnection(instance));
		instance.getHandler().onBluetoothAvailabilityChanged();
		instance.getHandler().onReset();
        instance.getLogger().log(Logger.timestamp() + " - SDK 2.2 (34) has been initialized");
	}

    /**
     * @return <CODE>boolean</CODE> True if the SDK has been initialized, i.e. if the instance is not null
     */
	@SuppressWarnings("WeakerAccess")
    public static boolean isInitialized() {
		return instance != null;
	}
	void setHandler(DeviceManager handler) {
		this.handler = handler;
	}
	void clearSession() {
		session = null;
	}
	FirmwareUpdateSession getSession() {
		return session;
	}

    /**
     * @return <CODE>boolean</CODE> True if the SDK has a firmware update session.
     */
	@SuppressWarnings("WeakerAccess")
    public boolean hasSession() {
		return session != null;
	}

    /**
     * @return an object that handles the communication between the application and the autocalibration controller.
     */
	@SuppressWarnings("WeakerAccess")
    public DeviceManager getHandler() {
		return this.handler;
	}
	public Storage getStorage() {
		return configuration.getStorage();
	}
	public Scanner getScanner() {
		return configuration.getScanner();
	}
	public Logger getLogger() {
		return configuration.getLogger();
	}
	public Context getContext() {
		return configuration.getContext();
	}
	SdkConfiguration getConfiguration() {
		return this.configuration;
	}
}
