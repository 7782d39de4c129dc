/*
 * Holds the logged-in user's state as a process-wide singleton. The token and member id persist
 * through ConnectionPreferences and are reloaded on construction, while the member, request id and
 * statistics live only in memory. init must run before getInstance, which otherwise returns null.
 * clear wipes both layers and drops any active device connection.
 */
package cn.melletor.guard.util;

import android.content.Context;

import cn.melletor.guard.model.net.Member;
import cn.melletor.guard.model.net.Statistics;

import com.bosch.phyd.sdk.SdkContext;

public class Session {

	/**
	 * Created once by init; later init calls keep the first instance and ignore their context.
	 */
	private static Session instance;

	private Context context;
	private String token;
	private String memberId;
	private Member member;
	private String requestId;
	private Statistics statistics;

	public Session(Context context) {
		this.context = context;
		token = ConnectionPreferences.getString2(context, "Token", null);
		memberId = ConnectionPreferences.getString2(context, "MemberId", null);
	}

	public static Session getInstance() {
		return instance;
	}

	public static void init(Context context) {
		if (instance == null) {
			instance = new Session(context);
		}
	}

	public void setMember(Member member) {
		this.member = member;
	}

	public void setStatistics(Statistics statistics) {
		this.statistics = statistics;
	}

	public void setToken(String token) {
		// Writes to preferences before updating the field, so the value survives a restart;
		// putString's success flag is not checked.
		ConnectionPreferences.putString(context, "Token", token);
		this.token = token;
	}

	public String getToken() {
		return token;
	}

	public void setMemberId(String memberId) {
		ConnectionPreferences.putString(context, "MemberId", memberId);
		this.memberId = memberId;
	}

	public String getMemberId() {
		return memberId;
	}

	public void setRequestId(String requestId) {
		this.requestId = requestId;
	}

	public String getRequestId() {
		return this.requestId;
	}

	public Member getMember() {
		return this.member;
	}

	public Statistics getStatistics() {
		return this.statistics;
	}

	/**
	 * Every in-memory field is reset first, then both persisted keys are removed, so a new Session
	 * built afterwards reads null for both.
	 */
	public void clear() {
		this.token = null;
		this.memberId = null;
		this.member = null;
		this.requestId = null;
		this.statistics = null;
		ConnectionPreferences.removeKey(context, "Token");
		ConnectionPreferences.removeKey(context, "MemberId");
		// Disconnects only when the SDK handler reports a current connection.
		if (SdkContext.getInstance().getHandler().getCurrentConnection() != null) {
			SdkContext.getInstance().getHandler().getCurrentConnection()
					.disconnect();
		}
	}

}
