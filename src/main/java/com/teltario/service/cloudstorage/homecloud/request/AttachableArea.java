/*
 * Immutable value assembled through the nested Builder. The id, GUID and access code are required
 * by the Builder constructor, and owner and host are optional calls chained before build. Each
 * build call copies the Builder's fields into a new instance.
 */
package com.teltario.service.cloudstorage.homecloud.request;

/**
 * One area of the attachable-area listing: a device the user may attach to, with the device
 * manager host that serves it and the access code for obtaining a token.
 */
public class AttachableArea {
	private final String mAttachableAreaId;
	private final String mAreaGuid;
	private final String mAccessCode;
	private final String mOwnerUserId;
	private final String mDeviceManagerHost;

	/**
	 * Reads the Builder's fields once, so later Builder changes do not reach an area already
	 * built.
	 */
	private AttachableArea(Builder builder) {
		mAttachableAreaId = builder.areaId;
		mAreaGuid = builder.areaGuid;
		mAccessCode = builder.accessCode;
		mOwnerUserId = builder.ownerUserId;
		mDeviceManagerHost = builder.deviceManagerHost;
	}

	public String getAttachableAreaId() { return mAttachableAreaId; }

	public String getAreaGuid() { return mAreaGuid; }

	public String getAccessCode() { return mAccessCode; }

	public String getOwnerUserId() { return mOwnerUserId; }

	public String getDeviceManagerHost() { return mDeviceManagerHost; }

	public static class Builder {
		private final String areaId;
		private final String areaGuid;
		private final String accessCode;
		/**
		 * Optional: null in the built area unless set.
		 */
		private String ownerUserId;
		private String deviceManagerHost;

		public Builder(String areaId, String areaGuid, String accessCode) {
			this.areaId = areaId;
			this.areaGuid = areaGuid;
			this.accessCode = accessCode;
		}

		public Builder ownerUserId(String ownerUserId) {
			this.ownerUserId = ownerUserId;
			return this;
		}

		/** The area's name: the listing gives it, and nothing here shows it. */
		public Builder name(String name) {
			return this;
		}

		public Builder deviceManagerHost(String deviceManagerHost) {
			this.deviceManagerHost = deviceManagerHost;
			return this;
		}

		public AttachableArea build() {
			return new AttachableArea(this);
		}
	}
}
