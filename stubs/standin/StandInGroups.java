// Stands in for the web service's group handler (ScriptureGroups.axd?version=2&action=...): groups, members, admins, wall posts and group collections, kept in memory.
package standin;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import static standin.WebServiceStandIn.lower;
import static standin.WebServiceStandIn.now;
import static standin.WebServiceStandIn.row;
import static standin.WebServiceStandIn.text;
import static standin.WebServiceStandIn.toXml;
import static standin.WebServiceStandIn.xml;

/**
 * Answers group actions from state held in memory. handle lower-cases the action and deals with
 * the two sort-order actions first. For the rest it looks up the caller by user name and auth
 * code, replying with an error text if that fails. It then finds the group by upper-cased access
 * code and treats a deleted group as absent. Members and their admin flags live in each Group's
 * members map. Wall posts and attached collections are string arrays whose columns are listed at
 * their fields. Collection, folder and verse replies read the owner's Categories,
 * MemoryVersesXCategories and MemoryVerses tables kept by WebServiceStandIn, and selecting a
 * collection copies it into the caller's tables through copyCollection. Saving, deleting, joining,
 * leaving and admin changes go through publish, which stores Groups and UsersXGroups rows in each
 * member's tables so the next sync returns them.
 */
class StandInGroups {
    static class Group {
        int id;
        String accessCode, name = "", description = "", imageId = "", owner, createdOn, modifiedOn;
        boolean isPublic, deleted;
        // member user name -> admin
        LinkedHashMap<String, Boolean> members = new LinkedHashMap<>();
        // {WallPostID, UserName, Message, CreatedOn}
        List<String[]> posts = new ArrayList<>();
        // {GroupXCollectionId, CategoryGuid, CategoryName, Owner}
        List<String[]> collections = new ArrayList<>();
    }

    private final WebServiceStandIn mService;
    private final Map<String, Group> mGroups = new LinkedHashMap<>();
    private final Map<String, Integer> mVerseOrder = new LinkedHashMap<>();
    private final Random mRandom = new Random();
    private int mNextId = 1;

    StandInGroups(WebServiceStandIn service) {
        mService = service;
    }

    Object[] handle(Map<String, String> q, byte[] body) {
        String action = lower(q.get("action"));
        if (action.equals("setgroupcollectionsortorder") || action.equals("setgroupversesortorder"))
            return sortOrder(action, q.get("idlist"));
        WebServiceStandIn.User user = mService.authorized(q);
        if (user == null)
            return text("ERROR! Not authorized");
        String me = user.userName;
        Group group = mGroups.get(WebServiceStandIn.lower(q.get("accesscode")).toUpperCase());
        if (group != null && group.deleted)
            group = null;
        boolean member = group != null && group.members.containsKey(me);
        boolean admin = member && group.members.get(me);
        String categoryGuid = q.get("categoryguid") == null ? "" : q.get("categoryguid").toUpperCase();
        switch (action) {
            case "getgrouplist":
            case "getfeaturedgrouplist": {
                List<Group> list = new ArrayList<>();
                for (Group g : mGroups.values())
                    // All groups: the public ones and the user's own; featured: the largest public ones
                    if (!g.deleted && (g.isPublic || action.equals("getgrouplist") && g.members.containsKey(me)))
                        list.add(g);
                if (action.equals("getfeaturedgrouplist")) {
                    list.sort(Comparator.comparingInt((Group g) -> -g.members.size()));
                    list = list.subList(0, Math.min(3, list.size()));
                } else {
                    list.sort(Comparator.comparing((Group g) -> g.name.toLowerCase()));
                }
                List<Map<String, String>> rows = new ArrayList<>();
                for (Group g : list)
                    rows.add(row("GroupId", Integer.toString(g.id), "AccessCode", g.accessCode, "GroupName", g.name, "GroupImageId", g.imageId,
                            "TotalVersesCurrent", Integer.toString(versesCurrent(g))));
                return xml(toXml("Groups", rows));
            }
            case "getgroup":
                if (group == null)
                    return xml(toXml("Group", List.of()));
                return xml(toXml("Group", List.of(row("GroupId", Integer.toString(group.id), "AccessCode", group.accessCode, "GroupName", group.name,
                        "Description", group.description, "GroupImageId", group.imageId, "IsPublic", flag(group.isPublic),
                        "IsAdmin", flag(admin), "IsMember", flag(member)))));
            case "savegroup": {
                if (group == null && !lower(q.get("accesscode")).isEmpty())
                    return text("ERROR! No such group");
                if (group != null && !admin)
                    return text("ERROR! Not an admin");
                if (group == null) {
                    group = new Group();
                    group.id = mNextId++;
                    group.accessCode = newAccessCode();
                    group.owner = me;
                    group.createdOn = now();
                    group.members.put(me, true);
                    mGroups.put(group.accessCode, group);
                }
                if (q.get("groupname") != null) group.name = q.get("groupname");
                if (q.get("description") != null) group.description = q.get("description");
                group.isPublic = !"1".equals(q.get("private"));
                if (body.length > 0) {
                    group.imageId = WebServiceStandIn.newGuid().toLowerCase();
                    mService.mMedia.put(group.imageId, body);
                }
                publish(group);
                return text(group.accessCode);
            }
            case "deletegroup":
                if (group == null || !admin)
                    return text("ERROR! Not an admin");
                group.deleted = true;
                publish(group);
                return text("success");
            case "joingroup":
                if (group == null)
                    return text("ERROR! No such group");
                if (!member)
                    group.members.put(me, false);
                publish(group);
                return text("success");
            case "leavegroup":
                if (!member)
                    return text("ERROR! Not a member");
                group.members.remove(me);
                membership(group, me, false, true);
                publish(group);
                return text("success");
            case "getgroupmembers": {
                // No picture: ThumbnailGuid (and ProfileThumbnailId of wall posts) is left out, as a null column is; the app then shows its logo
                List<Map<String, String>> rows = new ArrayList<>();
                if (group != null)
                    for (Map.Entry<String, Boolean> m : group.members.entrySet()) {
                        WebServiceStandIn.User u = mService.mUsers.get(lower(m.getKey()));
                        WebServiceStandIn.Row rewards = mService.tableOf(m.getKey(), "UserRewards").get(lower(m.getKey()));
                        rows.add(row("UserName", m.getKey(), "DisplayName", u == null ? m.getKey() : u.nickName, "Admin", flag(m.getValue()),
                                "Owner", flag(m.getKey().equalsIgnoreCase(group.owner)), "STPoints", rewards == null ? "0" : Long.toString(WebServiceStandIn.number(rewards.data.get("STPoints"))),
                                "GroupVersesCurrent", Integer.toString(WebServiceStandIn.versesCurrent(mService.tableOf(m.getKey(), "MemoryVerses")))));
                    }
                return xml(toXml("Members", rows));
            }
            case "assigngroupadmin":
            case "unassigngroupadmin": {
                String target = q.get("targetusername");
                if (!admin || target == null || !group.members.containsKey(target) || target.equalsIgnoreCase(group.owner))
                    return text("ERROR! Not allowed");
                group.members.put(target, action.equals("assigngroupadmin"));
                publish(group);
                return text("success");
            }
            case "getgroupwallposts": {
                List<Map<String, String>> rows = new ArrayList<>();
                if (group != null)
                    for (int i = group.posts.size() - 1; i >= 0; i--) {
                        String[] p = group.posts.get(i);
                        WebServiceStandIn.User u = mService.mUsers.get(lower(p[1]));
                        rows.add(row("WallPostID", p[0], "UserName", p[1], "FirstName", u == null ? p[1] : u.nickName, "Message", p[2],
                                "CreatedOn", p[3]));
                    }
                return xml(toXml("WallPosts", rows));
            }
            case "savegroupwallpost":
                if (!member || q.get("message") == null || q.get("message").trim().isEmpty())
                    return text("ERROR! Not allowed");
                group.posts.add(new String[]{Integer.toString(mNextId++), me, q.get("message"), now()});
                return text("success");
            case "deletegroupwallpost":
                if (group != null)
                    for (String[] p : group.posts)
                        if (p[0].equals(q.get("postid")) && (admin || p[1].equals(me))) {
                            group.posts.remove(p);
                            return text("success");
                        }
                return text("ERROR! Not allowed");
            case "getgroupcollections":
            case "getgroupcollectionsandfolders": {
                List<Map<String, String>> rows = new ArrayList<>();
                if (group != null)
                    for (String[] c : group.collections) {
                        if (action.equals("getgroupcollections")) {
                            rows.add(row("GroupXCollectionId", c[0], "CategoryGuid", c[1], "CategoryName", c[2], "Selected", flag(selection(me, c[1]) != null)));
                            continue;
                        }
                        rows.add(row("CategoryGuid", c[1], "CategoryName", c[2], "Selected", flag(selection(me, c[1]) != null), "Owner", c[3]));
                        for (WebServiceStandIn.Row f : folders(c[3], c[1]))
                            rows.add(row("CategoryGuid", f.data.get("CategoryGUID"), "CategoryName", c[2] + " -> " + f.data.get("CategoryName"),
                                    "Selected", flag(selection(me, f.data.get("CategoryGUID")) != null), "Owner", c[3]));
                    }
                return xml(toXml("Collections", rows));
            }
            case "getgroupcollectionfolders": {
                List<Map<String, String>> rows = new ArrayList<>();
                String owner = collectionOwner(categoryGuid);
                if (owner != null)
                    for (WebServiceStandIn.Row f : folders(owner, categoryGuid))
                        rows.add(row("CategoryGuid", f.data.get("CategoryGUID"), "CategoryName", f.data.get("CategoryName"),
                                "Selected", flag(selection(me, f.data.get("CategoryGUID")) != null)));
                return xml(toXml("Folders", rows));
            }
            case "getgroupcollectionverses": {
                String owner = collectionOwner(categoryGuid);
                List<Map<String, String>> rows = owner == null ? new ArrayList<>() : verses(owner, categoryGuid, flag(selection(me, categoryGuid) != null));
                return xml(toXml("Verses", rows));
            }
            case "getgroupadmincollections": {
                List<Map<String, String>> rows = new ArrayList<>();
                for (WebServiceStandIn.Row c : mService.tableOf(me, "Categories").values())
                    if (!"1".equals(c.data.get("Deleted")) && !"1".equals(c.data.get("IsPublic"))) {
                        boolean inGroup = group != null && group.collections.stream().anyMatch(x -> x[1].equalsIgnoreCase(c.data.get("CategoryGUID")));
                        rows.add(row("CategoryGuid", c.data.get("CategoryGUID"), "CategoryName", c.data.get("CategoryName"), "Selected", flag(inGroup)));
                    }
                return xml(toXml("Collections", rows));
            }
            case "addcollectiontogroup": {
                WebServiceStandIn.Row c = mService.tableOf(me, "Categories").get(categoryGuid);
                if (!admin || c == null)
                    return text("ERROR! Not allowed");
                if (group.collections.stream().noneMatch(x -> x[1].equals(categoryGuid)))
                    group.collections.add(new String[]{WebServiceStandIn.newGuid(), categoryGuid, c.data.get("CategoryName"), me});
                return text("success");
            }
            case "deletecollectionfromgroup":
                if (!admin || !group.collections.removeIf(x -> x[1].equals(categoryGuid)))
                    return text("ERROR! Not allowed");
                return text("success");
            case "selectgroupcollection":
            case "selectpubliccollection": {
                if (selection(me, categoryGuid) != null)
                    return text("success");
                String owner = collectionOwner(categoryGuid);
                if (action.equals("selectgroupcollection") && (!member || owner == null))
                    return text("ERROR! Not allowed");
                // A collection of the public library is copied from the library the app ships, kept under the user name ""
                WebServiceStandIn.Row category = mService.tableOf(owner == null ? "" : owner, "Categories").get(categoryGuid);
                if (category == null)
                    return text("ERROR! No such collection");
                mService.copyCollection(category, me, q.get("bibleid"), now());
                return text("success");
            }
            case "deselectgroupcollection": {
                WebServiceStandIn.Row copy = selection(me, categoryGuid);
                if (copy == null)
                    return text("ERROR! Not selected");
                String now = now();
                for (String table : new String[]{"Categories", "UsersXCategories", "MemoryVersesXCategories"})
                    for (WebServiceStandIn.Row r : new ArrayList<>(mService.tableOf(me, table).values()))
                        if (copy.data.get("CategoryGUID").equalsIgnoreCase(r.data.get("CategoryGUID")))
                            mService.store(me, table, deleted(r, now), "");
                return text("success");
            }
            default:
                return text("ERROR! Unknown action " + action);
        }
    }

    // The id list gives the new order: of group collections (GroupXCollectionId) or of verses (MemoryVerseXCategoryGuid)
    private Object[] sortOrder(String action, String idList) {
        List<String> ids = List.of((idList == null ? "" : idList).toUpperCase().split(","));
        if (action.equals("setgroupversesortorder")) {
            for (int i = 0; i < ids.size(); i++)
                mVerseOrder.put(ids.get(i), i);
        } else {
            for (Group g : mGroups.values())
                g.collections.sort(Comparator.comparingInt(c -> ids.indexOf(c[0].toUpperCase()) < 0 ? Integer.MAX_VALUE : ids.indexOf(c[0].toUpperCase())));
        }
        return text("success");
    }

    private List<Map<String, String>> verses(String owner, String categoryGuid, String selected) {
        List<Map<String, String>> rows = new ArrayList<>();
        List<WebServiceStandIn.Row> links = new ArrayList<>();
        for (WebServiceStandIn.Row link : mService.tableOf(owner, "MemoryVersesXCategories").values())
            if (categoryGuid.equalsIgnoreCase(link.data.get("CategoryGUID")) && !"1".equals(link.data.get("Deleted")))
                links.add(link);
        links.sort(Comparator.comparingLong(l -> mVerseOrder.getOrDefault(l.data.get("MemoryVerseXCategoryGUID").toUpperCase(),
                (int) WebServiceStandIn.number(l.data.get("DisplayIndex")))));
        for (WebServiceStandIn.Row link : links) {
            WebServiceStandIn.Row v = mService.tableOf(owner, "MemoryVerses").get(String.valueOf(link.data.get("MemoryVerseGUID")).toUpperCase());
            if (v == null || "1".equals(v.data.get("Deleted")))
                continue;
            String start = v.data.get("RefVerseStart"), end = v.data.get("RefVerseEnd");
            rows.add(row("MemoryVerseXCategoryGuid", link.data.get("MemoryVerseXCategoryGUID"), "MemoryVerseGuid", v.data.get("MemoryVerseGUID"),
                    "CategoryGuid", categoryGuid, "Reference", v.data.get("RefBook") + " " + v.data.get("RefChapter") + ":" + start + (start != null && !start.equals(end) ? "-" + end : ""),
                    "VerseText", v.data.get("VerseText"), "BibleId", v.data.get("BibleId"), "Abbreviation", StandInExtras.abbreviation(v.data.get("BibleId")),
                    "RefBook", v.data.get("RefBook"), "RefChapter", v.data.get("RefChapter"), "RefVerseStart", start, "RefVerseEnd", end,
                    "BookOfTheBibleIndex", Integer.toString(StandInExtras.bookIndex(v.data.get("RefBook"))), "Selected", selected));
        }
        return rows;
    }

    private List<WebServiceStandIn.Row> folders(String owner, String parentGuid) {
        List<WebServiceStandIn.Row> list = new ArrayList<>();
        for (WebServiceStandIn.Row c : mService.tableOf(owner, "Categories").values())
            if (parentGuid.equalsIgnoreCase(c.data.get("ParentCategoryGuid")) && !"1".equals(c.data.get("Deleted")))
                list.add(c);
        return list;
    }

    // The owner of a collection in a group, or of a folder inside one
    private String collectionOwner(String categoryGuid) {
        for (Group g : mGroups.values())
            for (String[] c : g.collections) {
                if (c[1].equalsIgnoreCase(categoryGuid))
                    return c[3];
                for (WebServiceStandIn.Row f : folders(c[3], c[1]))
                    if (categoryGuid.equalsIgnoreCase(f.data.get("CategoryGUID")))
                        return c[3];
            }
        return null;
    }

    // The user's live copy of a collection (its SourceCategoryGUID), or his link to a public collection
    private WebServiceStandIn.Row selection(String userName, String categoryGuid) {
        for (WebServiceStandIn.Row c : mService.tableOf(userName, "Categories").values())
            if (categoryGuid.equalsIgnoreCase(c.data.get("SourceCategoryGUID")) && !"1".equals(c.data.get("Deleted")))
                return c;
        for (WebServiceStandIn.Row l : mService.tableOf(userName, "UsersXCategories").values())
            if (categoryGuid.equalsIgnoreCase(l.data.get("CategoryGUID")) && !"1".equals(l.data.get("Deleted")) && collectionOwner(categoryGuid) == null
                    && mService.tableOf(userName, "Categories").get(categoryGuid) == null)
                return l;
        return null;
    }

    private static Map<String, String> deleted(WebServiceStandIn.Row r, String now) {
        Map<String, String> copy = new LinkedHashMap<>(r.data);
        copy.put("Deleted", "1");
        copy.put("ModifiedOn", now);
        return copy;
    }

    private int versesCurrent(Group g) {
        int total = 0;
        for (String m : g.members.keySet())
            total += WebServiceStandIn.versesCurrent(mService.tableOf(m, "MemoryVerses"));
        return total;
    }

    // Sends the group's Groups row and each member's UsersXGroups row to the members' devices with the next sync
    private void publish(Group g) {
        g.modifiedOn = now();
        for (Map.Entry<String, Boolean> m : g.members.entrySet()) {
            mService.store(m.getKey(), "Groups", row("GroupId", Integer.toString(g.id), "AccessCode", g.accessCode, "GroupName", g.name,
                    "Description", g.description, "GroupImageId", g.imageId, "CreatedOn", g.createdOn, "ModifiedOn", g.modifiedOn, "Deleted", flag(g.deleted)), "");
            membership(g, m.getKey(), m.getValue(), g.deleted);
        }
    }

    private void membership(Group g, String userName, boolean admin, boolean deleted) {
        String id = null;
        for (WebServiceStandIn.Row r : mService.tableOf(userName, "UsersXGroups").values())
            if (Integer.toString(g.id).equals(r.data.get("GroupId")))
                id = r.data.get("UsersXGroupsId");
        mService.store(userName, "UsersXGroups", row("UsersXGroupsId", id != null ? id : Integer.toString(mNextId++), "UserName", userName,
                "GroupId", Integer.toString(g.id), "Admin", flag(admin), "CreatedOn", g.createdOn, "ModifiedOn", now(), "Deleted", flag(deleted)), "");
    }

    private String newAccessCode() {
        String code;
        do {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < 6; i++)
                sb.append("ABCDEFGHJKLMNPQRSTUVWXYZ23456789".charAt(mRandom.nextInt(32)));
            code = sb.toString();
        } while (mGroups.containsKey(code));
        return code;
    }

    private static String flag(boolean b) {
        return b ? "1" : "0";
    }
}
