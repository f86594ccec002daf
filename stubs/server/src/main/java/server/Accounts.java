/*
 * Part of the stand-in for the app's web servers (see Server): the accounts of the main API, found
 * by e-mail (sign-in, profile) or by phone number (synced sharing, push tokens, the store's login),
 * and the push token of the installation each last used (the token registry of the push relay).
 */
package server;

import java.util.ArrayList;
import java.util.List;

public final class Accounts {

	public static final class Account {
		/** Numbered from 1 in the order of sign-up. */
		public int id;
		public String email, password, name, phone = "", device, token = "";
		/** The avatar's file name under the avatar folder; "default.png" is none. */
		public String avatar = "default.png";
	}

	private final List<Account> mAccounts = new ArrayList<>();

	/** A new account for the e-mail address, or null when it is taken. */
	public synchronized Account create(String email) {
		if (email == null || email.isEmpty() || byEmail(email) != null) return null;
		Account account = new Account();
		account.id = mAccounts.size() + 1;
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

	/** The account whose installation has this push token, or null. */
	public synchronized Account byToken(String token) {
		if (!given(token)) return null;
		for (Account account : mAccounts) if (token.equals(account.token)) return account;
		return null;
	}

	/**
	 * The installation with this push token now signs in to this account: a token belongs to one
	 * installation, so an account that had it before loses it. No token (empty or "null") keeps the
	 * one the account has.
	 */
	public synchronized void setToken(Account account, String token) {
		if (!given(token)) return;
		for (Account other : mAccounts) if (token.equals(other.token)) other.token = "";
		account.token = token;
	}

	/** The account of that phone number and password (the store's login check), or null. */
	public synchronized Account login(String phone, String password) {
		Account account = byPhone(phone);
		return account != null && account.password != null && account.password.equals(password) ? account : null;
	}

	/** Whether the app sent a value: it sends a missing one as "null". */
	public static boolean given(String value) {
		return value != null && !value.isEmpty() && !value.equals("null");
	}

	/**
	 * Whether two phone numbers are the same: the app sends them formatted (+919876543210) or as
	 * typed (98765 43210), so the last ten digits are compared.
	 */
	public static boolean samePhone(String a, String b) {
		String x = key(a), y = key(b);
		return !x.isEmpty() && x.equals(y);
	}

	/** A phone number's last ten digits, by which it is compared and filed. */
	public static String key(String phone) {
		String digits = phone == null ? "" : phone.replaceAll("\\D", "");
		return digits.length() > 10 ? digits.substring(digits.length() - 10) : digits;
	}
}
