/*
 * Holds an account id and a token; both fields start null until their setters are called.
 */
package app.model;

public class Credentials {
	private String accountId=null;
	private String token=null;
	public String getToken() {
		return token;
	}
	public void setToken(String token) {
		this.token = token;
	}
	public String getAccountId() {
		return accountId;
	}
	public void setAccountId(String accountId) {
		this.accountId = accountId;
	}

}
