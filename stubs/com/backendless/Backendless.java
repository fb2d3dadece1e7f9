/*
 * A plain in-process stand-in for the Backendless client (sign-in, data and file service), written
 * for this project; it is not the real library and reaches no server. Everything it keeps lives in
 * memory for the life of the process: registered users by e-mail, saved objects by class and
 * uploaded files by "remoteDir/fileName". Every async callback is posted to the main thread.
 */
package com.backendless;

import android.os.Handler;
import android.os.Looper;

import com.backendless.async.callback.AsyncCallback;
import com.backendless.exceptions.BackendlessFault;
import com.backendless.files.BackendlessFile;
import com.backendless.persistence.DataQueryBuilder;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class Backendless {
    public static final Users UserService = new Users();
    public static final Data Persistence = new Data();
    public static final FileStore Files = new FileStore();

    private static final Map<String, BackendlessUser> s_users = new HashMap<String, BackendlessUser>();
    private static final Map<Class<?>, List<Object>> s_objects = new HashMap<Class<?>, List<Object>>();
    private static final Map<String, byte[]> s_files = new HashMap<String, byte[]>();
    private static BackendlessUser s_currentUser;

    /**
     * Only one field = 'value' comparison is understood, and any other where clause gives a fault
     * in this stub; the Backendless service accepts full SQL-like where clauses.
     */
    private static final Pattern WHERE_EQUALS = Pattern.compile("\\s*(\\w+)\\s*=\\s*'([^']*)'\\s*");

    private Backendless() {
    }

    /** Forgets every user, object and file, and logs out. */
    public static synchronized void reset() {
        s_users.clear();
        s_objects.clear();
        s_files.clear();
        s_currentUser = null;
    }

    private static <T> void respond(final AsyncCallback<T> callback, final T response, final BackendlessFault fault) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (fault != null)
                    callback.handleFault(fault);
                else
                    callback.handleResponse(response);
            }
        });
    }

    public static final class Users {
        private Users() {
        }

        public void register(BackendlessUser user, AsyncCallback<BackendlessUser> callback) {
            BackendlessFault fault = null;
            synchronized (Backendless.class) {
                String email = (String) user.m_properties.get("email");
                if (s_users.containsKey(email)) {
                    fault = new BackendlessFault("3033", "User already exists.");
                } else {
                    user.m_properties.put("objectId", UUID.randomUUID().toString().toUpperCase());
                    s_users.put(email, user);
                }
            }
            respond(callback, user, fault);
        }

        /** Blocking login: returns the user, or throws when the login or password is wrong. */
        public BackendlessUser login(String login, String password) {
            synchronized (Backendless.class) {
                BackendlessUser user = s_users.get(login);
                if (user == null || !user.m_properties.get("password").equals(password))
                    throw new RuntimeException("Invalid login or password");
                s_currentUser = user;
                return user;
            }
        }

        public void login(String login, String password, AsyncCallback<BackendlessUser> callback) {
            try {
                respond(callback, login(login, password), null);
            } catch (RuntimeException e) {
                respond(callback, null, new BackendlessFault("3003", e.getMessage()));
            }
        }

        public void restorePassword(String email, AsyncCallback<Void> callback) {
            BackendlessFault fault = null;
            synchronized (Backendless.class) {
                if (!s_users.containsKey(email))
                    fault = new BackendlessFault("3020", "Unable to find user with the specified login: " + email);
            }
            respond(callback, null, fault);
        }

        public void isValidLogin(AsyncCallback<Boolean> callback) {
            synchronized (Backendless.class) {
                // Answers from the in-memory current user alone, whereas the real client checks
                // the stored user token.
                respond(callback, s_currentUser != null, null);
            }
        }
    }

    public static final class Data {
        private Data() {
        }

        /**
         * Saved objects get no objectId here, while the real save returns the object with one
         * assigned.
         */
        public <T> void save(T object, AsyncCallback<T> callback) {
            synchronized (Backendless.class) {
                List<Object> list = s_objects.get(object.getClass());
                if (list == null) {
                    list = new ArrayList<Object>();
                    s_objects.put(object.getClass(), list);
                }
                if (!list.contains(object))
                    list.add(object);
            }
            respond(callback, object, null);
        }

        public <T> DataStore<T> of(Class<T> type) {
            return new DataStore<T>(type);
        }
    }

    public static final class DataStore<T> {
        private final Class<T> m_type;

        private DataStore(Class<T> type) {
            m_type = type;
        }

        /** Answers the saved objects of this class that match a "field = 'value'" where clause. */
        public void find(DataQueryBuilder query, AsyncCallback<List<T>> callback) {
            String where = query.getWhereClause();
            List<T> found = new ArrayList<T>();
            try {
                Matcher m = null;
                if (where != null && where.trim().length() > 0) {
                    m = WHERE_EQUALS.matcher(where);
                    if (!m.matches())
                        throw new IllegalArgumentException("Unsupported where clause: " + where);
                }
                synchronized (Backendless.class) {
                    List<Object> list = s_objects.get(m_type);
                    if (list != null) {
                        for (Object o : list) {
                            if (m == null || m.group(2).equals(String.valueOf(readField(o, m.group(1)))))
                                found.add(m_type.cast(o));
                        }
                    }
                }
            } catch (Exception e) {
                respond(callback, null, new BackendlessFault("1000", e.getMessage()));
                return;
            }
            respond(callback, found, null);
        }

        private static Object readField(Object o, String name) throws Exception {
            String capitalised = Character.toUpperCase(name.charAt(0)) + name.substring(1);
            for (String getter : new String[]{"get" + capitalised, "get" + name}) {
                try {
                    return o.getClass().getMethod(getter).invoke(o);
                } catch (NoSuchMethodException e) {
                    // try the next spelling, then the field itself
                }
            }
            for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass()) {
                try {
                    Field f = c.getDeclaredField(name);
                    f.setAccessible(true);
                    return f.get(o);
                } catch (NoSuchFieldException e) {
                    // look in the superclass
                }
            }
            throw new NoSuchFieldException(name);
        }
    }

    public static final class FileStore {
        private FileStore() {
        }

        public void upload(File file, String remoteDir, boolean overwrite, AsyncCallback<BackendlessFile> callback) {
            String path = remoteDir + "/" + file.getName();
            byte[] bytes;
            try {
                bytes = java.nio.file.Files.readAllBytes(file.toPath());
            } catch (IOException e) {
                respond(callback, null, new BackendlessFault("6000", "Unable to read file " + file + ": " + e));
                return;
            }
            BackendlessFault fault = null;
            synchronized (Backendless.class) {
                if (!overwrite && s_files.containsKey(path))
                    fault = new BackendlessFault("6003", "File already exists: " + path);
                else
                    s_files.put(path, bytes);
            }
            // The file URL is just the remote path, not the full URL the real service returns.
            respond(callback, fault == null ? new BackendlessFile(path) : null, fault);
        }

        public void remove(String path, AsyncCallback<Void> callback) {
            BackendlessFault fault = null;
            synchronized (Backendless.class) {
                if (s_files.remove(path) == null)
                    fault = new BackendlessFault("6007", "File or directory does not exist: " + path);
            }
            respond(callback, null, fault);
        }
    }
}
