/*
 * Stand-in for the device's contacts provider (authority com.android.contacts), which a host
 * without a device lacks. It holds a few contacts in memory and answers the queries and the batch
 * that the app's ContactsUtils makes. It keeps no photos.
 */
package stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.telephony.PhoneNumberUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class StubContactsProvider extends ContentProvider {

    private static final class Person {
        final long id;
        final String name;
        final List<Object[]> phones = new ArrayList<Object[]>();
        final List<Object[]> emails = new ArrayList<Object[]>();

        Person(long id, String name) {
            this.id = id;
            this.name = name;
        }
    }

    private final List<Person> people = new ArrayList<Person>();
    private final Map<Long, Person> rawContacts = new HashMap<Long, Person>();
    private long nextRawContactId = 100;

    /**
     * Every provider starts with the same three fixed contacts; the device's provider reads its
     * stored contacts instead.
     */
    @Override
    public boolean onCreate() {
        Person carol = person("Carol Reyes");
        carol.phones.add(new Object[] {"403-555-0150", Phone.TYPE_MOBILE});
        carol.phones.add(new Object[] {"403-555-0151", Phone.TYPE_WORK});
        carol.emails.add(new Object[] {"carol@example.com", Email.TYPE_HOME});
        person("Dan Moore").phones.add(new Object[] {"4035550160", Phone.TYPE_HOME});
        Person erin = person("Erin Park");
        erin.phones.add(new Object[] {"4035550199", Phone.TYPE_MOBILE});
        erin.emails.add(new Object[] {"erin@example.com", Email.TYPE_WORK});
        return true;
    }

    /** The contact of that name, made when there is none, as the device joins same-named contacts. */
    private Person person(String name) {
        for (Person p : people) {
            if (p.name.equals(name)) {
                return p;
            }
        }
        Person p = new Person(people.size() + 1, name);
        people.add(p);
        return p;
    }

    private Person byId(String id) {
        for (Person p : people) {
            if (String.valueOf(p.id).equals(id)) {
                return p;
            }
        }
        return null;
    }

    /**
     * Only selectionArgs[0] is read, as a contact id; selection and sortOrder are ignored, where
     * the device's provider applies them.
     */
    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        List<String> path = uri.getPathSegments();
        MatrixCursor cursor = new MatrixCursor(projection);
        if (path.get(0).equals("phone_lookup")) {
            for (Person p : people) {
                for (Object[] phone : p.phones) {
                    if (PhoneNumberUtils.compare((String) phone[0], path.get(1))) {
                        addRow(cursor, p, phone);
                    }
                }
            }
        } else if (path.size() == 1 && path.get(0).equals("contacts") && byId(selectionArgs[0]) != null) {
            addRow(cursor, byId(selectionArgs[0]), null);
        } else if (path.get(0).equals("data") && path.size() == 2 && byId(selectionArgs[0]) != null) {
            Person p = byId(selectionArgs[0]);
            for (Object[] item : path.get(1).equals("phones") ? p.phones : p.emails) {
                addRow(cursor, p, item);
            }
        }
        return cursor;
    }

    private static void addRow(MatrixCursor cursor, Person p, Object[] item) {
        MatrixCursor.RowBuilder row = cursor.newRow();
        for (String column : cursor.getColumnNames()) {
            if (column.equals("_id") || column.equals("contact_id")) {
                row.add(p.id);
            } else if (column.equals("display_name")) {
                row.add(p.name);
            } else if (column.equals("number") || column.equals("data1")) {
                row.add(item[0]);
            } else if (column.equals("type") || column.equals("data2")) {
                row.add(item[1]);
            } else {
                row.add(null);
            }
        }
    }

    /** Takes a new raw contact, then its name (which joins it to a contact) and its numbers. */
    @Override
    public synchronized Uri insert(Uri uri, ContentValues values) {
        if (uri.getPathSegments().get(0).equals("raw_contacts")) {
            return ContentUris.withAppendedId(uri, nextRawContactId++);
        }
        Long rawContactId = values.getAsLong("raw_contact_id");
        String mimeType = values.getAsString("mimetype");
        if (StructuredName.CONTENT_ITEM_TYPE.equals(mimeType)) {
            rawContacts.put(rawContactId, person(values.getAsString(StructuredName.DISPLAY_NAME)));
        } else if (Phone.CONTENT_ITEM_TYPE.equals(mimeType) && rawContacts.containsKey(rawContactId)) {
            rawContacts.get(rawContactId).phones.add(
                    new Object[] {values.getAsString(Phone.NUMBER), values.getAsInteger(Phone.TYPE)});
        }
        // Returns the given URI with no new row id, where the device's provider returns the new
        // row's URI.
        return uri;
    }

    /**
     * Null for every URI, where the device's provider returns the MIME type.
     */
    @Override
    public String getType(Uri uri) {
        return null;
    }

    /**
     * Deletes and updates change nothing and report 0 rows, unlike the device's provider.
     */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
