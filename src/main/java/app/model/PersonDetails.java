/*
 * Holds a person's first and last name, phone, e-mail and city as mutable strings with getters and
 * setters.
 */
package app.model;

/**
 * 
 * PersonDetails holds a person's name, phone, e-mail and city
 * 
 */
public class PersonDetails {
	/**
	 * Fields start as empty strings rather than null, so getters return "" until set; a setter can
	 * still store null.
	 */
	private String firstName="";
	private String lastName="";
	private String phone="";
	private String email="";
	private String city="";

	public String getCity() {
		return city;
	}
	public void setCity(String city) {
		this.city = city;
	}
	public String getEmail() {
		return email;
	}
	public void setEmail(String email) {
		this.email = email;
	}
	public String getFirstName() {
		return firstName;
	}
	public void setFirstName(String firstName) {
		this.firstName = firstName;
	}
	public String getPhone() {
		return phone;
	}
	public void setPhone(String phone) {
		this.phone = phone;
	}
	public String getLastName() {
		return lastName;
	}
	public void setLastName(String lastName) {
		this.lastName = lastName;
	}


}
