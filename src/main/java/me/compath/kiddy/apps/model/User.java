/*
 * Represents an account member: profile fields that mirror the server's snake_case names, a role
 * kept as its string, and a lazily loaded avatar bitmap. Static calls (signup, login,
 * registerEmail) and instance calls (loadSelf, update, updateRole, kickoutUser) each hand a
 * callback to a command singleton. When the command answers, signup, login, registerEmail,
 * loadSelf and update save the returned User via PreferenceUtils on success, some record Mixpanel
 * analytics, and every one posts a User.Event on the default EventBus. Nothing is returned
 * directly, so screens learn results only by subscribing to User.Event and checking its type,
 * success flag, kind and source.
 */
package me.compath.kiddy.apps.model;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;
import android.widget.ImageView;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.callback.BitmapAjaxCallback;

import de.greenrobot.event.EventBus;

import java.util.Calendar;

import lombok.Data;
import lombok.EqualsAndHashCode;

import me.compath.kiddy.apps.KiddyApplication;
import me.compath.kiddy.apps.command.AuthCommand;
import me.compath.kiddy.apps.command.CommandResponse;
import me.compath.kiddy.apps.command.UsersCommand;
import me.compath.kiddy.apps.util.AjaxUtils;
import me.compath.kiddy.apps.util.PreferenceUtils;
import me.compath.kiddy.apps.util.service.MixpanelUtils;

public class User implements Parcelable {

    private static final String TAG = User.class.getCanonicalName();

    private static final KiddyApplication application = KiddyApplication.getApp();
    private static final UsersCommand usersCommand = UsersCommand.getInstance();
    private static final AuthCommand authCommand = AuthCommand.getInstance();
    private static final UsersCommand userCommand = UsersCommand.getInstance();

    private long id;

    private long family_id;

    private String email;

    private String auth_token;

    private String first_name;

    private String last_name;

    private String image_url;

    private String display_name;

    private int gender;

    private Calendar birthday;

    private Calendar created_at;

    private Calendar activity_last_viewed_at;

    private String user_role;

    private boolean notify_kiddy_magazine;

    private boolean notify_news;

    private String password;

    /**
     * Cached avatar that bindImage's download callback fills in. bindImage treats a recycled
     * bitmap the same as no bitmap.
     */
    private Bitmap image;

    private boolean photoChanged;

    public static final Parcelable.Creator<User> CREATOR = new Parcelable.Creator<User>() {
        public User createFromParcel(Parcel in) {
            return new User(in);
        }

        public User[] newArray(int size) {
            return new User[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes id through the notify flags in a fixed order that the Parcel constructor reads back
     * exactly. auth_token, password, activity_last_viewed_at, image and photoChanged are not
     * written, so a User rebuilt from a parcel has them null or false. A field added here must be
     * read at the same position in the constructor.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeLong(family_id);
        dest.writeString(email);
        dest.writeString(first_name);
        dest.writeString(last_name);
        dest.writeString(image_url);
        dest.writeString(display_name);
        dest.writeInt(gender);
        dest.writeSerializable(birthday);
        dest.writeSerializable(created_at);
        dest.writeString(user_role);
        // The two notify flags travel as one two-element array, and the reader allocates exactly
        // two slots to match.
        dest.writeBooleanArray(new boolean[] {notify_kiddy_magazine, notify_news});
    }

    private User(Parcel in) {
        this.id = in.readLong();
        this.family_id = in.readLong();
        this.email = in.readString();
        this.first_name = in.readString();
        this.last_name = in.readString();
        this.image_url = in.readString();
        this.display_name = in.readString();
        this.gender = in.readInt();
        this.birthday = (Calendar)in.readSerializable();
        this.created_at = (Calendar)in.readSerializable();
        this.user_role = in.readString();
        // Index 0 is notify_kiddy_magazine and index 1 is notify_news, the order they were packed
        // in.
        boolean[] flags = new boolean[2];
        in.readBooleanArray(flags);
        this.notify_kiddy_magazine = flags[0];
        this.notify_news = flags[1];
    }

    /**
     * Starting point for a User built through setters. Every field starts as 0, false or null.
     */
    public User() {}

    public int getGender() {
        return gender;
    }

    public void setGender(int gender) {
        this.gender = gender;
    }

    public Calendar getBirthday() {
        return birthday;
    }

    public void setBirthday(Calendar birthday) {
        this.birthday = birthday;
    }

    public Bitmap getImage() {
        return image;
    }

    public void setImage(Bitmap image) {
        this.image = image;
    }

    public boolean isPhotoChanged() {
        return photoChanged;
    }

    public void setPhotoChanged(boolean photoChanged) {
        this.photoChanged = photoChanged;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getFamilyId() {
        return family_id;
    }

    public void setFamilyId(long family_id) {
        this.family_id = family_id;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getAuthToken() {
        return auth_token;
    }

    public void setAuthToken(String auth_token) {
        this.auth_token = auth_token;
    }

    public String getFirstName() {
        return first_name;
    }

    public void setFirstName(String firstName) {
        this.first_name = firstName;
    }

    public String getLastName() {
        return last_name;
    }

    public void setLastName(String lastName) {
        this.last_name = lastName;
    }

    public String getImageUrl() {
        return image_url;
    }

    public void setImageUrl(String imageUrl) {
        this.image_url = imageUrl;
    }

    public String getDisplayName() {
        return display_name;
    }

    public void setDisplayName(String displayName) {
        this.display_name = displayName;
    }

    public Calendar getCreatedAt() {
        return created_at;
    }

    public void setCreatedAt(Calendar created_at) {
        this.created_at = created_at;
    }

    /**
     * The stored string is mapped back to an enum value; a null string or any string that is not a
     * known role becomes UNKNOWN.
     */
    public UserRole getUserRole() {
        return UserRole.getUserRole(user_role);
    }

    /**
     * Stores the role's wire string. Passing UNKNOWN stores null, which getUserRole maps back to
     * UNKNOWN.
     */
    public void setUserRole(UserRole userRole) {
        this.user_role = userRole.getRole();
    }

    public boolean getNotifyKiddyMagazine() {
        return notify_kiddy_magazine;
    }

    public void setNotifyKiddyMagazine(boolean notify_kiddy_magazine) {
        this.notify_kiddy_magazine = notify_kiddy_magazine;
    }

    public boolean getNotifyNews() {
        return notify_news;
    }

    public void setNotifyNews(boolean notify_news) {
        this.notify_news = notify_news;
    }

    public Calendar getActivityLastViewedAt() {
        return activity_last_viewed_at;
    }

    public void setActivityLastViewedAt(Calendar activity_last_viewed_at) {
        this.activity_last_viewed_at = activity_last_viewed_at;
    }

    /**
     * When no usable bitmap is held, downloads image_url into the view through AQuery. The
     * callback keeps the result on this User, so the next call sets the bitmap directly without a
     * request. The callback runs super.callback first so that AQuery still puts the bitmap into
     * the view.
     */
    public void bindImage(ImageView imageView) {
        Bitmap image = getImage();
        if (image == null || image.isRecycled()) {
            BitmapAjaxCallback callback = new BitmapAjaxCallback() {
                @Override
                public void callback(String url, ImageView iv, Bitmap bm, AjaxStatus status) {
                    super.callback(url, iv, bm, status);
                    User.this.setImage(bm);
                }
            };

            callback = AjaxUtils.prepareCallback(callback);

            AQuery aq = new AQuery(imageView);
            // The arguments are the url, memory cache off, file cache on, target width 0 and
            // fallback 0. visible() shows the view even while the image is still loading.
            aq.image(getImageUrl(), false, true, 0, 0, callback).visible();
        } else {
            imageView.setImageBitmap(image);
        }
    }

    /**
     * Each constant carries the string the server uses for that role. UNKNOWN has none.
     */
    public enum UserRole {
        ADMIN("admin"),
        CAN_POST("can_post"),
        CAN_VIEW("can_view"),
        UNKNOWN(null);

        private final String role;

        UserRole(String role) {
            this.role = role;
        }

        public String getRole() {
            return role;
        }

        /**
         * Calls equals on each constant's own string, so a null argument never throws. For
         * example, "can_post" gives CAN_POST, while null or "editor" falls through all three
         * checks to UNKNOWN.
         */
        public static UserRole getUserRole(String role) {
            return ADMIN.getRole().equals(role) ? ADMIN :
                    CAN_POST.getRole().equals(role) ? CAN_POST :
                            CAN_VIEW.getRole().equals(role) ? CAN_VIEW : UNKNOWN;
        }
    }

    /**
     * On success, the returned user is saved via PreferenceUtils, then the Mixpanel calls run,
     * then a SIGNUP event carrying the user is posted. On failure, the server's detail message is
     * sent to Mixpanel as an error and posted in a failed SIGNUP event.
     */
    public static void signup() {
        MixpanelUtils.track("Register User - Start Signing up");
        authCommand.signup(new AuthCommand.AuthCallback() {
            @Override
            public void success(User response) {
                PreferenceUtils.setUser(response);

                MixpanelUtils.identify();
                MixpanelUtils.people(response);
                MixpanelUtils.track("Register User - Sign up End");
                MixpanelUtils.action();

                Event event = new Event(BaseEvent.EventType.SIGNUP, true);
                event.setResponse(response);
                EventBus.getDefault().post(event);
            }

            @Override
            public void error(CommandResponse response) {
                MixpanelUtils.error("Register User - Error", response.getMeta().detail);

                Event event = new Event(BaseEvent.EventType.SIGNUP, false);
                event.setMessage(response.getMeta().detail);
                EventBus.getDefault().post(event);
            }
        });
    }

    /**
     * Follows the same flow as signup but posts a LOGGEDIN event. The email and password go
     * straight to the auth command and are not stored on any User here.
     */
    public static void login(String email, String password) {
        MixpanelUtils.track("Log in - Start Logging in");
        authCommand.login(email, password, new AuthCommand.AuthCallback() {
            @Override
            public void success(User response) {
                PreferenceUtils.setUser(response);

                MixpanelUtils.identify();
                MixpanelUtils.people(response);
                MixpanelUtils.track("Log in End");

                Event event = new Event(BaseEvent.EventType.LOGGEDIN, true);
                event.setResponse(response);
                EventBus.getDefault().post(event);
            }

            @Override
            public void error(CommandResponse response) {
                MixpanelUtils.error("Log in - Error", response.getMeta().detail);

                Event event = new Event(BaseEvent.EventType.LOGGEDIN, false);
                event.setMessage(response.getMeta().detail);
                EventBus.getDefault().post(event);
            }
        });
    }

    public void loadSelf() {
        loadSelf(true);
    }

    /**
     * Fetches the signed-in user's own record. The fresh copy is saved via PreferenceUtils and
     * posted as the response, with this object as source, so a listener can match the event to its
     * own request.
     */
    public void loadSelf(boolean cache) {
        usersCommand.getSelf(new UsersCommand.UserCallback() {
            @Override
            public void success(User response) {
                PreferenceUtils.setUser(response);

                Event event = new Event(BaseEvent.EventType.LOADED, true);
                event.setSource(User.this);
                event.setResponse(response);
                EventBus.getDefault().post(event);
            }

            @Override
            public void error(CommandResponse response) {
                Event event = new Event(BaseEvent.EventType.LOADED, false);
                event.setSource(User.this);
                event.setMessage(response.getMeta().detail);
                EventBus.getDefault().post(event);
            }
        });
    }

    /**
     * Unlike update, the UPDATED event here has the returned user as its source and no response
     * set. Any Users list holding a member with that id therefore drops its contents.
     */
    public static void registerEmail(String email, String password) {
        authCommand.registerEmail(email, password, new AuthCommand.AuthCallback() {
            @Override
            public void success(User response) {
                PreferenceUtils.setUser(response);

                MixpanelUtils.track("Register Account End");

                Event event = new Event(BaseEvent.EventType.UPDATED, true);
                event.setSource(response);
                EventBus.getDefault().post(event);
            }

            @Override
            public void error(CommandResponse response) {
                Event event = new Event(BaseEvent.EventType.UPDATED, false);
                event.setMessage(response.getMeta().detail);
                EventBus.getDefault().post(event);
            }
        });
    }

    /**
     * Sends this object's fields to the server. On success, the returned copy replaces the stored
     * current user and is posted as the response, with this object as source. Users lists
     * listening for UPDATED events clear themselves when this id is among their members.
     */
    public void update() {
        usersCommand.update(this, new UsersCommand.UserCallback() {
            @Override
            public void success(User response) {
                PreferenceUtils.setUser(response);

                Event event = new Event(BaseEvent.EventType.UPDATED, true);
                event.setSource(User.this);
                event.setResponse(response);
                EventBus.getDefault().post(event);
            }

            @Override
            public void error(CommandResponse response) {
                Event event = new Event(BaseEvent.EventType.UPDATED, false);
                event.setSource(User.this);
                event.setMessage(response.getMeta().detail);
                EventBus.getDefault().post(event);
            }
        });
    }

    /**
     * Posts an UPDATED event of kind ROLE tagged with the family's id. Unlike update, the result
     * is not saved via PreferenceUtils. Because the type is UPDATED and a source is set, Users
     * lists containing this id are cleared as well.
     */
    public void updateRole(Family family) {
        usersCommand.updateRole(family, this, new UsersCommand.UserCallback() {
            @Override
            public void success(User response) {
                Event event = new Event(BaseEvent.EventType.UPDATED, true, Event.Kind.ROLE);
                event.setSource(User.this);
                event.setFamilyId(family.getId());
                event.setResponse(response);
                EventBus.getDefault().post(event);
            }

            @Override
            public void error(CommandResponse response) {
                Event event = new Event(BaseEvent.EventType.UPDATED, false, Event.Kind.ROLE);
                event.setSource(User.this);
                event.setFamilyId(family.getId());
                event.setMessage(response.getMeta().detail);
                EventBus.getDefault().post(event);
            }
        });
    }

    /**
     * Removes this member from the given family. Both outcomes post KICKOUTED with kind USER and
     * the family id. Since the type is neither CREATED nor UPDATED, this event does not clear any
     * Users list.
     */
    public void kickoutUser(Family family) {
        usersCommand.kickoutUser(family, this, new UsersCommand.UserCallback() {
            @Override
            public void success(User response) {
                Event event = new Event(BaseEvent.EventType.KICKOUTED, true);
                event.setSource(User.this);
                event.setFamilyId(family.getId());
                event.setResponse(response);
                EventBus.getDefault().post(event);
            }

            @Override
            public void error(CommandResponse response) {
                Event event = new Event(BaseEvent.EventType.KICKOUTED, false);
                event.setSource(User.this);
                event.setFamilyId(family.getId());
                event.setMessage(response.getMeta().detail);
                EventBus.getDefault().post(event);
            }
        });
    }

    /**
     * Carries the result of every User operation. kind defaults to USER and is ROLE only from
     * updateRole. familyId is set only by updateRole and kickoutUser and stays 0 otherwise. source
     * is null for signup and login.
     */
    @Data
    @EqualsAndHashCode(callSuper=false)
    public static class Event extends BaseEvent {

        private final Kind kind;
        private long familyId;
        private User source;
        private User response;

        public Event(EventType type, boolean success, Kind kind) {
            super(type, success, null);
            this.kind = kind;
        }

        public Event(EventType type, boolean success) {
            super(type, success, null);
            this.kind = Kind.USER;
        }

        @Override
        public boolean canEqual(Object other) {
            return other instanceof Event;
        }

        public static enum Kind {
            USER,
            ROLE
        }
    }
}
