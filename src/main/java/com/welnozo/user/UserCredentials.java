/*
 * Holds one directory user: a bank id fixed at construction, plus settable title, email, first and
 * last name and an employee flag. Vendor status is not stored but is the negation of that flag, so
 * a new instance counts as a vendor until setEmployee(true) is called.
 */
package com.welnozo.user;

/** A user of the bank as the directory knows it. */
public class UserCredentials {

	private String bankId;

	private String title;

	private String emailId;

	private String firstName;

	private String lastName;

	/** Whether the user is an employee; otherwise a vendor. */
	private boolean employee;

	public UserCredentials(String bankId) {
		this.bankId = bankId;
	}

	public String getBankId() {
		return bankId;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getEmailId() {
		return emailId;
	}

	public void setEmailId(String emailId) {
		this.emailId = emailId;
	}

	public String getFirstName() {
		return firstName;
	}

	public void setFirstName(String firstName) {
		this.firstName = firstName;
	}

	public String getLastName() {
		return lastName;
	}

	public void setLastName(String lastName) {
		this.lastName = lastName;
	}

	public boolean isEmployee() {
		return employee;
	}

	public void setEmployee(boolean employee) {
		this.employee = employee;
	}

	/**
	 * Derived from the employee flag, so there is no way to be both or neither.
	 */
	public boolean isVendor() {
		return !employee;
	}

	@Override
	public String toString() {
		// Fields left unset print as "null", e.g. new UserCredentials("7") gives
		// "UserCredentials-->:bankId=7:firstName=null:lastName=null:title=null:emailId=null:employee=false".
		StringBuffer ret = new StringBuffer("UserCredentials-->");
		ret.append(":bankId=").append(bankId);
		ret.append(":firstName=").append(firstName);
		ret.append(":lastName=").append(lastName);
		ret.append(":title=").append(title);
		ret.append(":emailId=").append(emailId);
		ret.append(":employee=").append(employee);
		return ret.toString();
	}

}
