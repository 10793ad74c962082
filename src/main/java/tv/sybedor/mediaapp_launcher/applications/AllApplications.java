/*
 * Shows a full-screen list of installed applications, with an "about" entry at the top. show
 * inflates the layout once and calls prepare on every show, which rebuilds the rows before the
 * view is added to the root; hide only detaches it. prepare lists all installed apps, filters them
 * against the launcher's own package, the media app and the Google services package, and then
 * applies the enabled-apps filter and the application filter. makeList puts the about entry first
 * and, if the settings app is installed, puts it second. Touch clicks and remote keys both go
 * through itemClick, which launches an app or sends a Router command.
 */
package tv.sybedor.mediaapp_launcher.applications;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import tv.sybedor.mediaapp_launcher.FontsProvider;
import tv.sybedor.mediaapp_launcher.LauncherApp;
import tv.sybedor.mediaapp_launcher.YandexAppMetrica;
import tv.sybedor.mediaapp_launcher.common.Command;
import tv.sybedor.mediaapp_launcher.common.IFragmentView;
import tv.sybedor.mediaapp_launcher.common.Router;
import tv.dorlanex.R;

public class AllApplications implements
		AdapterView.OnItemClickListener,
		IFragmentView
{
	/**
	 * The two stock settings packages are hidden only when the settings app looked up in makeList
	 * is present.
	 */
	private static final String ANDROID_SETTINGS_PACKAGE = "com.android.settings";
	private static final String ANDROID_TV_SETTING_PACKAGE = "com.android.tv.settings";
	private static final String GOOGLE_SERVICES = "com.google.android.gms";

	private ApplicationIconStore mIconStore;
    private Activity mActivity = null;
    private boolean mIsShown = false;
    private ViewGroup mRoot = null;

    private View mMainView = null;

    private Typeface mFont = null;

    private ListView mList = null;
    private AllApplicationsAdapter mAdapter = null;
	/**
	 * Passed to the filter in prepare along with the launcher's own package.
	 */
	private final String mMediaAppPackageName;
	private final Router mRouter;

	public AllApplications( Activity activity, String mediaAppPackageName, ViewGroup root ) {
        super();
        mActivity = activity;
        mMediaAppPackageName = mediaAppPackageName;
        mRoot = root;
		// The activity's application must be a LauncherApp, or this cast throws.
		mRouter = ((LauncherApp) activity.getApplication()).getRouter();
    }

    @Override
    public String getTag() {
        return this.getClass().getName();
    }

    @Override
    public void show() {
        if( mIsShown )
            return; // nothing to do here

        final LayoutInflater inflater = mActivity.getLayoutInflater();
        // The inflated view is reused across hide and show, so layout inflation happens only once.
        if( mMainView == null ) {
            mMainView = inflater.inflate(
            	R.layout.tv_sybedor_mediaapp_launcher_all_applications,
        		null
            );
        }
        // Runs before addView, so the rows are rebuilt from the current installed apps each time
        // the screen appears.
        prepare();
		mRoot.addView( mMainView );
        mIsShown = true;
    }

    @Override
    public void hide() {
        if( !mIsShown )
            return; // nothing to do here

		mRoot.removeView( mMainView );
        mIsShown = false;
    }

    @Override
    public boolean processKeyUp( int keycode ) {
        switch( keycode ) {
            case KeyEvent.KEYCODE_BUTTON_A:
            case KeyEvent.KEYCODE_BUTTON_THUMBL:
            case KeyEvent.KEYCODE_BUTTON_THUMBR:
                // With no selection this is -1, which itemClick ignores.
                itemClick( mList.getSelectedItemPosition() );
                return true;
			case KeyEvent.KEYCODE_BACK:
			case KeyEvent.KEYCODE_BUTTON_B:
			case KeyEvent.KEYCODE_MENU:
			case KeyEvent.KEYCODE_ESCAPE:
				mRouter.putCommand( Command.BACK );
				return true;
			default:
        }
        // Returns true for every key code, including those not listed above.
        return true;
    }

    // Interface implementation
    @Override
    public void onItemClick( AdapterView< ? > parent, View view, int position, long id ) {
        itemClick( position );
    }

    /** Prepares list for available applications */
    private void prepare() {
		final LauncherApp launcherApp = (LauncherApp) mActivity.getApplication();

        // These members are created on the first call and reused by later shows; only the list
        // contents are rebuilt.
        if( mFont == null )
            mFont = launcherApp.getFontsProvider().getFont( FontsProvider.FontType.BASE );

        if( mList == null )
            mList = (ListView) mMainView.findViewById( R.id.AllApplicationsList );

        if( mIconStore == null )
			mIconStore = launcherApp.getIconStore();

        if( mAdapter == null )
            mAdapter = new AllApplicationsAdapter( mActivity, mIconStore, mFont );

		launcherApp.getAppFilterController().getApplicationFilter();
		final List< InstalledApplication > installedApplications = InstalledApplicationsList.listAll(
			mActivity, false
		);
		// The launcher's own package, the media app package and the Google services package are
		// given to filter as extra arguments.
		final List< InstalledApplication > installedFilteredApplications = InstalledApplicationsList.filter(
			installedApplications, mActivity.getPackageName(), mMediaAppPackageName, GOOGLE_SERVICES
		);
		// The enabled-apps filter and the application filter are applied on top of the package
		// filter above.
		List< InstalledApplication > applications = getApplicationsList( mActivity, installedFilteredApplications );
        // updateList swaps in the new rows and notifies the ListView.
        mAdapter.updateList( makeList( applications ) );
        mList.setAdapter( mAdapter );
        mList.setOnItemClickListener( this );
        // Row 1 is the first entry after the about entry, placed 200 pixels from the top of the
        // list.
        mList.setSelectionFromTop( 1, 200 );
        mList.requestFocus();
    }

	private List< ListItem > makeList( List< InstalledApplication > applications ) {
		// places the about application on the first line,
		// and the N3Settings after it.
		List<ListItem> list = new ArrayList<>();
		list.add( makeAboutListItem() );
			// If the settings app is found, it moves to position 1, just after the about entry.
			int idxSettingsApp = findApp( applications, "tv.n3.stb_settings" );
			if( idxSettingsApp != -1 ) {
				list.add( ListItem.fromInstalledApplication(
					applications.get( idxSettingsApp )
				) );
				// Removed here so that the loop below does not add it a second time; this changes
				// the list passed in.
				applications.remove( idxSettingsApp );
				// The stock Android and Android TV settings apps are dropped only in this case, so
				// they stay listed when the settings app is absent.
				removeSystemAppsSettings( applications );
			}
		for( InstalledApplication app : applications )
			list.add( ListItem.fromInstalledApplication( app ) );
		return list;
	}

	/**
	 * Also the default option of every ListItem, so only isApplication tells the about entry apart
	 * from app rows.
	 */
	public static final int OPTION_ABOUT = 1;
	private ListItem makeAboutListItem() {
		ListItem listItem = new ListItem();
		listItem.setLabel( mActivity.getString( R.string.about_service ) );
		listItem.setIcon( mActivity.getResources().getDrawable( R.drawable.ic_launcher ) );
		listItem.setIsApplication( false );
		listItem.setOption( OPTION_ABOUT );
		// Gives the about row a package name, because the adapter looks up icons by package name
		// for every row.
		listItem.setPackageName( "tv.dorlanex.about_item" );
		return listItem;
	}

    private void itemClick( int i ) {
		// A negative index means no row is selected, so nothing happens.
		if( i < 0 )
			return;
		// The index follows makeList order, so 0 is always the about entry.
		ListItem listItem = mAdapter.mAllApplications.get( i );
		if( listItem.isApplication() ) {
			// The metrics event is sent only when the launch succeeds, but the BACK command is
			// sent either way.
			if( InstalledApplicationsList.launch( mActivity, listItem.packageName() ) ) {
				// send success app session in YandexAppMetrica
				InstalledApplication app = InstalledApplicationsList.app( mActivity, listItem.packageName() );
				YandexAppMetrica.sendEventAppSession( mActivity, app );
			}
			mRouter.putCommand( Command.BACK );
		} else {
			switch( listItem.option() ) {
				case OPTION_ABOUT:
					mRouter.putCommand( Command.ABOUT );
					break;
				default: break;
			}
		}
	}

	////////////////////////////////////////////////////////////////////////////////////////////////////
	//  static methods
	////////////////////////////////////////////////////////////////////////////////////////////////////
		public static List< InstalledApplication > getApplicationsList(
			Context context,
			List<InstalledApplication> installedApps
		) {
			// A null context gives an empty list instead of throwing.
			if( context == null )
				return new ArrayList<>();

			// The application context must be a LauncherApp for this cast.
			LauncherApp app = (LauncherApp) context.getApplicationContext();

			EnabledApps enabledApps = app.getAppFilterController().getEnabledApps();
			// The enabled-apps filter runs first, and its result is then passed through the
			// application filter.
			return app.getAppFilterController().getApplicationFilter().filter(
				enabledApps.filter( installedApps )
			);
		}

		////////////////////////////////////////////////////////////////////////////////////////////////
		//  private helpers methods
		////////////////////////////////////////////////////////////////////////////////////////////////
		private static int findApp( List< InstalledApplication > apps, String packageName ) {
			if( TextUtils.isEmpty( packageName ) )
				return -1; // nothing to do here

			// A linear scan that returns the first matching index, or -1 if no package matches.
			for( int i = 0; i < apps.size(); ++i ) {
				if( apps.get( i ).packageName().equals( packageName ) )
					return i;
			}
			// nothing is found
			return -1;
		}

		private static void removeSystemAppsSettings( List<InstalledApplication> applications ) {
			// Removal goes through the iterator so the list can change during the loop without a
			// ConcurrentModificationException.
			Iterator< InstalledApplication > iterator = applications.iterator();
			while( iterator.hasNext() ) {
				InstalledApplication app = iterator.next();
				if( app.packageName().equals( ANDROID_SETTINGS_PACKAGE ) || app.packageName().equals( ANDROID_TV_SETTING_PACKAGE ) )
					iterator.remove();
			}
		}

	////////////////////////////////////////////////////////////////////////////////////////////////
	//  private classes
	////////////////////////////////////////////////////////////////////////////////////////////////
	private static class ListItem extends InstalledApplication {
		////////////////////////////////////////////////////////////////////////////////////////////////
		//  properties
		////////////////////////////////////////////////////////////////////////////////////////////////
		private boolean mIsApplication = true;

		/**
		 * Both defaults describe an application row; makeAboutListItem turns off isApplication for
		 * the about entry.
		 */
		private int mOption = OPTION_ABOUT;

		////////////////////////////////////////////////////////////////////////////////////////////////
		//  public interface
		////////////////////////////////////////////////////////////////////////////////////////////////
		public boolean isApplication() {
			return mIsApplication;
		}

		public void setIsApplication( boolean isApplication ) {
			mIsApplication = isApplication;
		}

		public int option() {
			return mOption;
		}

		public void setOption( int option ) {
			mOption = option;
		}

		////////////////////////////////////////////////////////////////////////////////////////////////
		//  helper methods
		////////////////////////////////////////////////////////////////////////////////////////////////
		public static ListItem fromInstalledApplication( InstalledApplication app ) {
			// Only package name, label, icon and version code are copied; the option and
			// application flag keep their defaults.
			ListItem listItem = new ListItem();
			listItem.setPackageName( app.packageName() );
			listItem.setLabel( app.label() );
			listItem.setIcon( app.icon() );
			listItem.setVersionCode( app.versionCode() );
			return listItem;
		}
	}

	/**
	 * Application adapter
	 */
	private static class AllApplicationsAdapter extends BaseAdapter {

		private final Typeface mTypeface;
		private final Context mContext;
		private final ApplicationIconStore iconStore;
		private List<ListItem> mAllApplications = new ArrayList<>();

		public AllApplicationsAdapter(final Context context, final ApplicationIconStore iconStore, final Typeface typeface) {
			this.iconStore = iconStore;
			mContext = context;
			mTypeface = typeface;
		}

		public void updateList(List<ListItem> allApplications) {
			mAllApplications = allApplications;
			notifyDataSetChanged();
		}

		public int getCount() {
			return mAllApplications.size();
		}

		public Object getItem(int position) {
			// itemClick reads rows straight from mAllApplications, not through this method, which
			// returns null for every position.
			return null;
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder;
			// A new row is inflated only when no recycled view is given; otherwise the holder
			// stored in the view's tag is reused.
			if( convertView == null ) {
				convertView = LayoutInflater.from(mContext).inflate(
					R.layout.tv_sybedor_mediaapp_launcher_application_cell, parent, false
				);
				IconSwitcher icon = (IconSwitcher) convertView.findViewById( R.id.ApplicationIcon );
				TextView name = (TextView) convertView.findViewById( R.id.ApplicationName );
				viewHolder = new ViewHolder( icon, name, position );

				viewHolder.name.setTypeface( mTypeface );
				convertView.setTag( viewHolder );
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}
			// A recycled holder still carries the position it was built for, so it is reset on
			// every bind before the icon request.
			viewHolder.position = position;
			String appPackageName = mAllApplications.get( position ).packageName();
			iconStore.getIcon( viewHolder, position, appPackageName );
			viewHolder.name.setText( mAllApplications.get( position ).label() );
			return convertView;
		}
	}
}
