package org.jallavex.license;

public enum Field {
	license, // [ABC][ABC][ABC]...[ABC][S][S]
	// string
	state,
	source, // where the license is from
	// string
	created, // date license created
	// date
	expires, // date license expires or no value if does not expire.
	// date

	account_list, // string array of accounts.
	email,
	reference,
	account_max,
	name,
	;


	public boolean isDate() {
		return this == created || this == expires;
	}

	public boolean required() {
		switch (this) {
			case license:
			case source:
			case state:
			case email:
			case account_max:
				return true;
		}
		return false;
	}

}
