/*
 * Holds a person's first and last name, phone, e-mail, city and zip as mutable string fields
 * paired with getters and setters.
 */
package app.model;

public class ExtendedPersonDetails {
	/**
	 * Every field starts null, so a getter returns null until its setter runs; setters store
	 * whatever they are given without checks.
	 */
	private String firstName=null;
	private String lastName=null;
	private String phone=null;
	private String email=null;
	private String city=null;
	private String zip=null;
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
	public String getZip() {
		return zip;
	}
	public void setZip(String zip) {
		this.zip = zip;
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
