/*
 * Lets a cookie and its expiry go through Java serialization. The Date uses default serialization.
 * The transient HttpCookie is written field by field in writeObject and rebuilt in readObject.
 */
package com.tencent.ads.network;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.net.HttpCookie;
import java.util.Date;

/**
 * A cookie and its expiry as PersistentCookieStore stores them. HttpCookie is not serializable, so
 * its fields are written one by one.
 */
public class SerializableCookie implements Serializable {
	/**
	 * A fixed UID lets stored cookies be read by later builds, as long as the field layout stays
	 * the same.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * transient keeps default serialization away from the cookie; the two hook methods handle it
	 * instead.
	 */
	private transient HttpCookie cookie;
	private Date expiryDate;

	public SerializableCookie(HttpCookie cookie, Date expiryDate) {
		this.cookie = cookie;
		this.expiryDate = expiryDate;
	}

	public HttpCookie getCookie() {
		return cookie;
	}

	public Date getExpiryDate() {
		return expiryDate;
	}

	private void writeObject(ObjectOutputStream out) throws IOException {
		// Writes expiryDate first, which readObject reads back first with defaultReadObject.
		out.defaultWriteObject();
		// The order of the writes is the stored format: name, value, domain, path, comment, max
		// age, version, secure. readObject must read in the same order, so changing one side alone
		// breaks cookies already stored.
		out.writeObject(cookie.getName());
		out.writeObject(cookie.getValue());
		out.writeObject(cookie.getDomain());
		out.writeObject(cookie.getPath());
		out.writeObject(cookie.getComment());
		out.writeLong(cookie.getMaxAge());
		out.writeInt(cookie.getVersion());
		out.writeBoolean(cookie.getSecure());
	}

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.defaultReadObject();
		// Name and value come first because the HttpCookie constructor needs both; it throws
		// IllegalArgumentException for an illegal or reserved name.
		cookie = new HttpCookie((String) in.readObject(), (String) in.readObject());
		cookie.setDomain((String) in.readObject());
		cookie.setPath((String) in.readObject());
		cookie.setComment((String) in.readObject());
		cookie.setMaxAge(in.readLong());
		cookie.setVersion(in.readInt());
		cookie.setSecure(in.readBoolean());
	}
}
