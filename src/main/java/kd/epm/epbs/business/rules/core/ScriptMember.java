/*
 * Represents one dimension member to the rule scripts, identified by view number, member number,
 * owning dimension and numeric id. Scripts reach the outline through the dimension, and the
 * member's `MemberBean` is fetched lazily from the model and member caches through that outline's
 * computing context. The navigation methods (`children`, `base`, `hierarchy`, `descendant`) read
 * that bean and store their arrays in `ScriptCache`. Instances meant for scripts are built through
 * `create`, which wraps them in an audit proxy.
 */
package kd.epm.epbs.business.rules.core;

import java.util.List;
import java.util.Objects;

import kd.bos.script.ScriptObject;
import kd.bos.script.annotations.KSMethod;
import kd.epm.epbs.business.rules.api.IOutline;
import kd.epm.epbs.business.rules.cache.ScriptCache;
import kd.epm.epbs.business.rules.support.log.AuditLogHelper;
import kd.epm.epbs.common.model.bean.MemberBean;
import kd.epm.epbs.common.model.cache.EpbsMemberCacheHelper;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;

import org.apache.commons.collections.CollectionUtils;

public class ScriptMember extends ScriptNode implements ScriptObject {

    /**
     * Supplies the outline and the dimension number used for equality, hashing, cache lookups and
     * cache keys.
     */
    private final ScriptDimension dimension;

    private final String viewNumber;

    /**
     * Forms the member-specific part of every `ScriptCache` key built below.
     */
    private final long id;

    public ScriptMember(String viewNumber, String number, ScriptDimension dimension, long id) {
        super(number);
        this.viewNumber = viewNumber;
        this.dimension = dimension;
        this.id = id;
    }

    public String getViewNumber() {
        return viewNumber;
    }

    public ScriptDimension getDimension() {
        return dimension;
    }

    public long getId() {
        return id;
    }

    /**
     * Builds the member and passes it to `AuditLogHelper.proxyWithAuditEvent` together with the
     * constructor's parameter types and argument values; the cast requires the returned proxy to
     * be a `ScriptMember`.
     */
    public static ScriptMember create(String viewNumber, String number, ScriptDimension dimension, long id) {
        ScriptMember member = new ScriptMember(viewNumber, number, dimension, id);
        return (ScriptMember) AuditLogHelper.proxyWithAuditEvent(member, new Class[]{String.class, String.class, ScriptDimension.class, long.class}, new Object[]{viewNumber, number, dimension, id});
    }

    @Override
    public IOutline getOutline() {
        return dimension.getOutline();
    }

    /**
     * Holds the looked-up bean; it stays null until the first successful `getMemberBean` call and
     * is never reset afterwards.
     */
    private MemberBean _currentNode = null;

    /**
     * Reads the model id from the outline's computing context, finds the view id by dimension
     * number and view number, then fetches the member by view id and number. If the lookup yields
     * null, nothing is cached and the next call looks it up again.
     */
    protected MemberBean getMemberBean() {
        if (_currentNode == null) {
            Long modelId = getOutline().getComputingContext().getModelId();
            long viewId = EpbsModelCacheHelper.get(modelId).getView(dimension.getNumber(), viewNumber).getId();
            _currentNode = EpbsMemberCacheHelper.get(modelId, dimension.getNumber()).getMember(viewId, number);
        }
        return _currentNode;
    }

    /**
     * Unlike `ScriptNode`'s case-insensitive comparison, this matches number and dimension number
     * exactly, and only against other `ScriptMember`s, so a plain string never equals a member.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof ScriptMember)) return false;
        ScriptMember that = (ScriptMember) o;
        return Objects.equals(number, that.number) &&
                Objects.equals(dimension.getNumber(), that.dimension.getNumber());
    }

    /**
     * Hashes the same two fields that `equals` compares, keeping the two consistent.
     */
    @Override
    public int hashCode() {
        return Objects.hash(dimension.getNumber(), number);
    }

    /**
     * Members of different dimensions always compare as -1, in either direction. Same-dimension
     * members, and other types, fall through to the case-insensitive number comparison.
     */
    @Override
    public int scriptCompareTo(Object o) {
        if (o instanceof ScriptMember) {
            ScriptMember other = (ScriptMember) o;
            if (!dimension.getNumber().equals(other.dimension.getNumber()))
                return -1;
        }
        return super.scriptCompareTo(o);
    }

    @KSMethod
    public ScriptMember[] children() {
        // The key joins a prefix, the dimension number and the id with no separator, e.g.
        // dimension "Entity" with id 42 gives "children_Entity42".
        return ScriptCache.getCacheOf("children_" + getDimension().getNumber() + id, () -> {
            List<MemberBean> children = getMemberBean().getChildren();
            returnSelfIfLeafNode(children);
            ScriptMember[] scriptMembers = new ScriptMember[children.size()];
            return scriptMembers;
        });
    }


    @KSMethod
    public ScriptMember[] base() {
        return ScriptCache.getCacheOf("base_" + getDimension().getNumber() + id, () -> {
            List<MemberBean> leafChildren = getMemberBean().getAllChildren();

            // A leaf member with no descendants gets a base made up of itself alone.
            ScriptMember[] self = returnSelfIfLeafNode(leafChildren);
            if (self != null) {
                return self;
            }

            ScriptMember[] scriptMembers = new ScriptMember[leafChildren.size()];
            return scriptMembers;
        });
    }

    /**
     * Yields a one-element array holding this member only when the list is null or empty and the
     * bean reports itself as a leaf; otherwise it yields null, which callers treat as "use the
     * list".
     */
    private ScriptMember[] returnSelfIfLeafNode(List<MemberBean> leafChildren) {
        if (CollectionUtils.isEmpty(leafChildren) && getMemberBean().isLeaf()) {
            return new ScriptMember[]{this};
        }
        return null;
    }

    @KSMethod
    public ScriptMember[] hierarchy() {
        return ScriptCache.getCacheOf("hierarchy_" + getDimension().getNumber() + id, () -> {
            List<MemberBean> leafChildren = getMemberBean().getAllChildren();
            // The array is sized for every descendant plus one more slot.
            ScriptMember[] scriptMembers = new ScriptMember[leafChildren.size() + 1];
            return scriptMembers;
        });
    }


    @KSMethod
    public ScriptMember[] descendant() {
        return ScriptCache.getCacheOf("descendant_" + getDimension().getNumber() + id, () -> {
            List<MemberBean> leafChildren = getMemberBean().getAllChildren();

            ScriptMember[] self = returnSelfIfLeafNode(leafChildren);
            if (self != null) {
                return self;
            }

            ScriptMember[] scriptMembers = new ScriptMember[leafChildren.size()];
            for (int i = 0; i < leafChildren.size(); i++) {
            }
            return scriptMembers;
        });
    }

}
