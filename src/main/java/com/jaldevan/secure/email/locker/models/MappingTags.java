/*
 * Holds the XML element names used when the locker database is serialized with Simple XML, with
 * one nested holder per mapped model type. The values are compile-time constants so they can be
 * used inside annotations such as @Root(name = ...). The outer class and each holder are final and
 * have private constructors, so none can be instantiated or extended.
 */
package com.jaldevan.secure.email.locker.models;

public final class MappingTags {

    private MappingTags() {

    }

    public static final class Database {

        /**
         * Changing any of these values changes the element names written. Files that use the old
         * names would then no longer map onto the model classes.
         */
        public static final String TAG_ROOT = "password-locker";

        private Database() {

        }
    }

    /**
     * Name of the element that wraps the whole category list.
     */
    public static final class CategoriesWrapper {

        public static final String TAG_ROOT = "categories";

        private CategoriesWrapper() {

        }
    }

    /**
     * Field element names for locker entries, kept in one flat holder rather than split by
     * category. A tag like title or number is therefore written the same way wherever it is used.
     */
    public static final class Entry {

        public static final String TAG_NAME = "name";

        public static final String TAG_USERNAME = "username";

        public static final String TAG_PASSWORD = "password";

        public static final String TAG_NOTE = "note";

        public static final String TAG_WEIGHT = "weight";

        /**
         * Values are lower case with underscores, while the constant names are upper case.
         */
        public static final String TAG_LICENSE_PLATE = "license_plate";

        public static final String TAG_TITLE = "title";

        public static final String TAG_ADDRESS = "address";

        public static final String TAG_NUMBER = "number";

        public static final String TAG_CM3 = "cm3";

        public static final String TAG_POWER = "power";

        public static final String TAG_TIRE_SIZE = "tire_size";

        public static final String TAG_IMAP_SERVER = "imap_server";

        public static final String TAG_IMAP_PORT = "imap_port";

        public static final String TAG_POP_SERVER = "pop_server";

        public static final String TAG_POP_PORT = "pop_port";

        public static final String TAG_IBAN_NUMBER = "iban_number";

        public static final String TAG_BANK = "bank";

        public static final String TAG_SWIFT_BIC_CODE = "swift_bic_code";

        public static final String TAG_ACCOUNT_NUMBER = "account_number";

        public static final String TAG_ACCOUNT_HOLDER_NAME = "account_holder_name";

        public static final String TAG_ROUTING_TRANSFER_NUMBER = "routing_transfer_number";

        public static final String TAG_CARD_TYPE = "card_type";

        public static final String TAG_EXPIRY_DATE = "expiry_date";

        public static final String TAG_CARD_NUMBER = "card_number";

        public static final String TAG_CARD_HOLDER_NAME = "card_holder_name";

        public static final String TAG_CCV_CODE = "ccv_code";

        public static final String TAG_ADDITIONAL_INFORMATION = "additional_information";

        public static final String TAG_PRODUCTION_DATE = "production_date";

        public static final String TAG_SECRET_ONE = "secret_one";

        public static final String TAG_SECRET_TWO = "secret_two";

        public static final String TAG_ANSWER_ONE = "answer_one";

        public static final String TAG_ANSWER_TWO = "answer_two";

        public static final String TAG_CODE = "code";

        public static final String TAG_ISSUE_AUTHORITY = "issue_authority";

        public static final String TAG_ISSUE_DATE = "issue_date";

        public static final String TAG_ID_NUMBER = "id_number";

        public static final String TAG_MOTHERS_MAIDEN_NAME = "mothers_maiden_name";

        public static final String TAG_PURCHASE_DATE = "purchase_date";

        public static final String TAG_REGISTRATION_DOC_NUMBER = "registration_doc_number";

        private Entry() {

        }
    }

    public static final class AccessCodesCategory {

        public static final String TAG_ROOT = "access_code";

        private AccessCodesCategory() {

        }
    }

    public static final class BankAccountsCategory {

        public static final String TAG_ROOT = "bank_account";

        private BankAccountsCategory() {

        }
    }

    public static final class CreditCardsCategory {

        public static final String TAG_ROOT = "credit_card";

        private CreditCardsCategory() {

        }
    }

    public static final class DevicesCategory {

        public static final String TAG_ROOT = "device";

        private DevicesCategory() {

        }
    }

    public static final class EmailAccountsCategory {

        /**
         * The value here is plain email, unlike the bank_account and online_account tags, which
         * carry an _account suffix.
         */
        public static final String TAG_ROOT = "email";

        private EmailAccountsCategory() {

        }
    }

    /**
     * General is the last of the nine types in the order used by the category check.
     */
    public static final class GeneralCategory {

        public static final String TAG_ROOT = "general";

        private GeneralCategory() {

        }
    }

    public static final class IdentityCardsCategory {

        public static final String TAG_ROOT = "identity_card";

        private IdentityCardsCategory() {

        }
    }

    public static final class OnlineAccountsCategory {

        public static final String TAG_ROOT = "online_account";

        private OnlineAccountsCategory() {

        }
    }

    public static final class VehiclesCategory {

        public static final String TAG_ROOT = "vehicle";

        private VehiclesCategory() {

        }
    }
}
