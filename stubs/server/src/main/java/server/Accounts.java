/*
 * Part of the stand-in for the app's web servers (see Server): the accounts of the main API, found
 * by e-mail (sign-in, profile) or by phone number (synced sharing, push tokens, the store's login).
 */
package server;

import java.util.ArrayList;
import java.util.List;

public final class Accounts {

	public static final class Account {
		public String email, password, name, phone, device, token;
		/** The avatar's file name under the avatar folder; "default.png" is none. */
		public String avatar = "default.png";
	}

	private final List<Account> mAccounts = new ArrayList<>();

	/** A new account for the e-mail address, or null when it is taken. */
	public synchronized Account create(String email) {
		if (email == null || email.isEmpty() || byEmail(email) != null) return null;
		Account account = new Account();
		account.email = email;
		mAccounts.add(account);
		return account;
	}

	public synchronized Account byEmail(String email) {
		for (Account account : mAccounts) if (account.email.equalsIgnoreCase(email)) return account;
		return null;
	}

	public synchronized Account byPhone(String phone) {
		for (Account account : mAccounts) if (samePhone(account.phone, phone)) return account;
		return null;
	}

	/** The account of that phone number and password (the store's login check), or null. */
	public synchronized Account login(String phone, String password) {
		Account account = byPhone(phone);
		return account != null && account.password != null && account.password.equals(password) ? account : null;
	}

	/**
	 * Whether two phone numbers are the same: the app sends them formatted (+919876543210) or as
	 * typed (98765 43210), so the last ten digits are compared.
	 */
	public static boolean samePhone(String a, String b) {
		String x = digits(a), y = digits(b);
		return !x.isEmpty() && x.equals(y);
	}

	private static String digits(String phone) {
		String digits = phone == null ? "" : phone.replaceAll("\\D", "");
		return digits.length() > 10 ? digits.substring(digits.length() - 10) : digits;
	}
}
