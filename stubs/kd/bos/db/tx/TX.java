// Stand-in for the platform's transactions on the one H2 database.
package kd.bos.db.tx;

import host.db.Database;

public class TX {
    public static TXHandle required() {
        return new TXHandle(Database.begin(false));
    }

    public static TXHandle required(String name) {
        return required();
    }

    public static TXHandle requiresNew() {
        return new TXHandle(Database.begin(true));
    }

    public static TXHandle requiresNew(String name) {
        return requiresNew();
    }
}
