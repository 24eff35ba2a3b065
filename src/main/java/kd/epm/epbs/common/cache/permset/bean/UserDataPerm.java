package kd.epm.epbs.common.cache.permset.bean;

import java.util.ArrayList;
import java.util.List;

import kd.epm.epbs.common.enums.DataPermValEnum;

/**
 * Collects grant rows by their stored permission value until gen turns them into one cached
 * item. A "give" added to a value does not change which rights the row grants.
 */
public class UserDataPerm {

    private static final DataPermValueItem[] NONE = new DataPermValueItem[0];

    private final List<DataPermValueItem> write = new ArrayList<>(8);

    private final List<DataPermValueItem> read = new ArrayList<>(8);

    private final List<DataPermValueItem> except = new ArrayList<>(8);

    private final List<DataPermValueItem> manager = new ArrayList<>(8);

    /**
     * Rows whose value grants nothing (no permission, or give alone) are not kept.
     */
    public void add(int permval, DataPermValueItem item) {
        int base = permval % DataPermValEnum.GIVE.getVal();
        if (base == DataPermValEnum.WRITE.getVal()) {
            write.add(item);
        } else if (base == DataPermValEnum.READ.getVal()) {
            read.add(item);
        } else if (base == DataPermValEnum.EXCEPT.getVal()) {
            except.add(item);
        } else if (base == DataPermValEnum.MANAGE.getVal()) {
            manager.add(item);
        }
    }

    /**
     * The rows collected since the last call, as one item of the version; null when none were.
     * The collector starts empty again.
     */
    public DataPermTreeItem gen(long version) {
        if (write.isEmpty() && read.isEmpty() && except.isEmpty() && manager.isEmpty()) {
            return null;
        }
        DataPermTreeItem item = new DataPermTreeItem(version, write.toArray(NONE), read.toArray(NONE),
                except.toArray(NONE), manager.toArray(NONE));
        write.clear();
        read.clear();
        except.clear();
        manager.clear();
        return item;
    }
}
