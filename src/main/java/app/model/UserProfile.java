/*
 * Holds a user's name, mobile number, address, e-mail and username as mutable strings exposed
 * through getters and setters.
 */
package app.model;

public class UserProfile {
	/**
	 * All five fields start null, and setters store any value unchecked, so callers must handle
	 * null.
	 */
	private String name=null;
	private String mobile=null;
	private String address=null;
	private String email=null;
	private String username=null;
	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getMobile() {
		return mobile;
	}

	public void setMobile(String mobile) {
		this.mobile = mobile;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}
