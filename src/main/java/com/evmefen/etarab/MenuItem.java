/*
 * Defines every main-menu entry as a constant carrying its title, section and icons. Each section
 * begins with a header constant built by the two-argument constructor, which sets the header flag
 * and leaves both icon ids at 0. A click runs onClick, which by default asks the constant for a
 * fragment and shows it under the item's title. Entries whose getFragment returns null therefore
 * do nothing unless they override onClick. Account entries gate their screens on the login check,
 * and the language entry acts directly instead of opening a screen.
 */
package com.evmefen.etarab;

import android.content.res.Resources;
import android.graphics.drawable.StateListDrawable;

import com.evmefen.etarab.data.Cloud;
import com.evmefen.etarab.fragments.AboutFragment;
import com.evmefen.etarab.fragments.BrowseFragment;
import com.evmefen.etarab.fragments.ChangePasswordFragment;
import com.evmefen.etarab.fragments.DownloadingNowFragment;
import com.evmefen.etarab.fragments.DownloadsFragment;
import com.evmefen.etarab.fragments.EtarabFragment;
import com.evmefen.etarab.fragments.HelpFragment;
import com.evmefen.etarab.fragments.MusicQualityFragment;
import com.evmefen.etarab.fragments.OthersFragment;
import com.evmefen.etarab.fragments.PlaylistsFragment;
import com.evmefen.etarab.fragments.SearchFragment;
import com.evmefen.etarab.fragments.SignInUpOutFragment;
import com.evmefen.etarab.fragments.SubscriptionFragment;
import com.evmefen.etarab.net.FilterType;

public enum MenuItem {

  // MUSIC CLOUD
  MUSIC_CLOUD(R.string.music_cloud, MenuGroup.CLOUD),
  /**
   * Each list entry passes its own FilterType to the shared browse screen, and a new fragment is
   * built on every click.
   */
  JUST_ARRIVED(R.string.just_arrived, R.drawable.mainmenu_mc_musicstore, MenuGroup.CLOUD, R.drawable.mainmenu_mc_musicstore_on) {
    @Override
    public EtarabFragment getFragment() {
      return BrowseFragment.createTopLists(FilterType.NEW);
    }
  },
  TOP_RATED_CLOUD(R.string.top_rated, R.drawable.mainmenu_mc_toprated, MenuGroup.CLOUD, R.drawable.mainmenu_mc_toprated_on) {
    @Override
    public EtarabFragment getFragment() {
      return BrowseFragment.createTopLists(FilterType.TOP_RATED);
    }
  },
  TOP_DOWNLOADS(R.string.top_downloads, R.drawable.mainmenu_mc_topdownloaded, MenuGroup.CLOUD, R.drawable.mainmenu_mc_topdownloaded_on) {
    @Override
    public EtarabFragment getFragment() {
      return BrowseFragment.createTopLists(FilterType.TOP_DOWNLOAD);
    }
  },
  RECENTLY_DOWNLOADED(R.string.recently_downloaded, R.drawable.mainmenu_mc_recentlydownloaded, MenuGroup.CLOUD,
      R.drawable.mainmenu_mc_recentlydownloaded_on) {
    @Override
    public EtarabFragment getFragment() {
      return BrowseFragment.createTopLists(FilterType.RECENTLY_DOWNLOADED);
    }
  },
  MOST_HEARD_CLOUD(R.string.most_heard, R.drawable.mainmenu_mc_mostheard, MenuGroup.CLOUD, R.drawable.mainmenu_mc_mostheard_on) {
    @Override
    public EtarabFragment getFragment() {
      return BrowseFragment.createTopLists(FilterType.MOST_HEARD);
    }
  },
  RECENTLY_PLAYED_CLOUD(R.string.recently_played, R.drawable.mainmenu_mc_recentlydownloaded, MenuGroup.CLOUD,
      R.drawable.mainmenu_mc_recentlydownloaded_on) {
    @Override
    public EtarabFragment getFragment() {
      return BrowseFragment.createTopLists(FilterType.RECENTLY_PLAYED);
    }
  },
  /**
   * The cloud and library playlist entries share PlaylistsFragment and differ only in this flag,
   * false here and true under PLAYLISTS.
   */
  CLOUD_PLAYLISTS(R.string.cloud_playlists, R.drawable.mainmenu_mc_playlists, MenuGroup.CLOUD, R.drawable.mainmenu_mc_playlists_on) {
    @Override
    public EtarabFragment getFragment() {
      return PlaylistsFragment.create(false);
    }
  },
  SEARCH_CLOUD(R.string.search_cloud, R.drawable.mainmenu_mc_search, MenuGroup.CLOUD, R.drawable.mainmenu_mc_search_on) {
    @Override
    public EtarabFragment getFragment() {
      return new SearchFragment();
    }
  },

  // MY MUSIC LIBRARY
  MY_MUSIC_LIBRARY(R.string.my_music_library, MenuGroup.LIBRARY),
  DOWNLOADS(R.string.downloads, R.drawable.mainmenu_ml_downloads, MenuGroup.LIBRARY, R.drawable.mainmenu_ml_downloads_on) {
    @Override
    public EtarabFragment getFragment() {
      return DownloadsFragment.createAllSongs();
    }
  },
  DOWNLOADING_NOW(R.string.downloading_now, R.drawable.mainmenu_ml_cache, MenuGroup.LIBRARY, R.drawable.mainmenu_ml_cache_on) {
    @Override
    public EtarabFragment getFragment() {
      return new DownloadingNowFragment();
    }
  },
  REMEMBER_DOWNLOADS(R.string.purchases, R.drawable.mainmenu_ml_rememberdownloads, MenuGroup.LIBRARY,
      R.drawable.mainmenu_ml_rememberdownloads_on) {
    @Override
    public EtarabFragment getFragment() {
      return BrowseFragment.createMyDownloadsList();
    }
  },
  PLAYLISTS(R.string.playlists, R.drawable.mainmenu_ml_playlists, MenuGroup.LIBRARY, R.drawable.mainmenu_ml_playlists_on) {
    @Override
    public EtarabFragment getFragment() {
      return PlaylistsFragment.create(true);
    }
  },
  Follow(R.string.artistFollows, R.drawable.artists_ifollow, MenuGroup.LIBRARY, R.drawable.artists_ifollow_down) {
    @Override
    public EtarabFragment getFragment() {
      return BrowseFragment.createTopLists(FilterType.FOLLOWED, true);
    }
  },

  // ACCOUNT
  ACCOUNT(R.string.account, MenuGroup.ACCOUNT),
  SIGN_UP(R.string.sign_up_free, R.drawable.mainmenu_ac_signupfree, MenuGroup.ACCOUNT, R.drawable.mainmenu_ac_signupfree_on) {
    @Override
    public void onClick() {
      // If Utils.isLogin returns false the sign-up screen opens at once; otherwise the runnable
      // handed to it, when run, signs out of the service, removes the saved PASSWORD preference
      // and calls this onClick again so the check repeats.
      if (!Utils.isLogin(new SerializableRunnable() {

        @Override
        public void run() {
          Cloud.INSTANCE.logout();
          Preferences.getPreferences().edit().remove("PASSWORD").commit(); //$NON-NLS-1$
          SIGN_UP.onClick();
        }
      })) {
        super.onClick();
      }
    }

    @Override
    public EtarabFragment getFragment() {
      return SignInUpOutFragment.create(true);
    }
  },
  SIGN_IN(R.string.sign_in, R.drawable.mainmenu_ac_signinsignout, MenuGroup.ACCOUNT, R.drawable.mainmenu_ac_signinsignout_on) {
    @Override
    public void onClick() {
      // Same gate as SIGN_UP, opening the sign-in form of SignInUpOutFragment instead.
      if (!Utils.isLogin(new SerializableRunnable() {

        @Override
        public void run() {
          Cloud.INSTANCE.logout();
          Preferences.getPreferences().edit().remove("PASSWORD").commit(); //$NON-NLS-1$
          SIGN_IN.onClick();
        }
      })) {
        super.onClick();
      }
    }

    @Override
    public EtarabFragment getFragment() {
      return SignInUpOutFragment.create(false);
    }
  },
  SIGN_IN_FACEBOOK(R.string.sign_in_facebook, R.drawable.mainmenu_ac_facebooklogin, MenuGroup.ACCOUNT,
      R.drawable.mainmenu_ac_facebooklogin_on) {
    @Override
    public void onClick() {
      // No follow-up action is passed, and Facebook login starts only when isLogin returns false;
      // this entry has no fragment, so the default onClick is never used.
      if (!Utils.isLogin(null)) {
        FacebookUtils.INSTANCE.login();
      }
    }
  },
  CHANGE_PASSWORD(R.string.change_password, R.drawable.mainmenu_ac_changepassword, MenuGroup.ACCOUNT,
      R.drawable.mainmenu_ac_changepassword_on) {
    @Override
    public EtarabFragment getFragment() {
      return new ChangePasswordFragment();
    }
  },
  SUBSCRIPTION(R.string.subscription, R.drawable.mainmenu_ac_subscibe, MenuGroup.ACCOUNT, R.drawable.mainmenu_ac_subscibe_on) {
    @Override
    public EtarabFragment getFragment() {
      return SubscriptionFragment.createSubscription();
    }
  },

  // SETTINGS
  SETTINGS(R.string.settings, MenuGroup.SETTINGS),
  MUSIC_QUALITY(R.string.music_quality, R.drawable.mainmenu_se_musicquality, MenuGroup.SETTINGS, R.drawable.mainmenu_se_musicquality_on) {
    @Override
    public EtarabFragment getFragment() {
      return new MusicQualityFragment();
    }
  },
  LANGUAGE(R.string.languages, R.drawable.mainmenu_se_language, MenuGroup.SETTINGS, R.drawable.mainmenu_se_language_on) {
    @Override
    public void onClick() {
      // Changes the language directly through the application and shows no fragment.
      UserApplication.getInstance().changeLanguage();
    }
  },
  OTHERS(R.string.others, R.drawable.others, MenuGroup.SETTINGS, R.drawable.others_down) {
    @Override
    public EtarabFragment getFragment() {
      return new OthersFragment();
    }
  },

  // HELP
  HELP(R.string.help, MenuGroup.HELP),
  CUSTOMER_SERVICE(R.string.customer_service, R.drawable.mainmenu_he_customerservice, MenuGroup.HELP,
      R.drawable.mainmenu_he_customerservice_on) {
    @Override
    public EtarabFragment getFragment() {
      return HelpFragment.createCustomerService();
    }
  },
  PRIVACY_POLICY(R.string.privacy_policy, R.drawable.mainmenu_he_privacypolice, MenuGroup.HELP,
      R.drawable.mainmenu_he_privacypolice_on) {
    @Override
    public EtarabFragment getFragment() {
      return HelpFragment.createPrivatePolicy();
    }
  },
  TERMS_AND_CONDITIONS(R.string.terms_and_conditions, R.drawable.mainmenu_he_termsconditions, MenuGroup.HELP,
      R.drawable.mainmenu_he_termsconditions_on) {
    @Override
    public EtarabFragment getFragment() {
      return HelpFragment.createTermsAndConditions();
    }
  },
  ABOUT(R.string.about, R.drawable.mainmenu_he_about, MenuGroup.HELP, R.drawable.mainmenu_he_about_on) {
    @Override
    public EtarabFragment getFragment() {
      return new AboutFragment();
    }
  };

  /**
   * String resource id shown as the entry's label and passed as the title of the fragment it
   * opens.
   */
  private int title;
  private MenuGroup group;
  /**
   * Drawable ids for the normal and the pressed icon; both stay 0 for headers.
   */
  private int icon;
  private int highlightedIcon;
  private boolean header;
  /**
   * Built lazily by getIconDrawable and then reused for every later call on this constant.
   */
  private StateListDrawable stateListDrawable;

  public EtarabFragment getFragment() {
    // Default for headers and action-only entries; returning null makes onClick do nothing.
    return null;
  }

  MenuItem(int title, int icon, MenuGroup group, int highlightedIcon) {
    this.title = title;
    this.group = group;
    this.icon = icon;
    this.highlightedIcon = highlightedIcon;
  }

  MenuItem(int title, MenuGroup group) {
    this.header = true;
    this.group = group;
    this.title = title;
  }

  public boolean isHeader() {
    return header;
  }

  public boolean isDisplayYellow() {
    // True for every LIBRARY entry, its header MY_MUSIC_LIBRARY included.
    return this.group == MenuGroup.LIBRARY;
  }

  public int getTitle() {
    return title;
  }

  public void onClick() {
    EtarabFragment fragment = getFragment();
    if (fragment != null) {
      UserApplication.getInstance().showFragment(fragment, title, false);
    }
  }

  public StateListDrawable getIconDrawable(Resources resources) {
    // Only the Resources from the first call are used, and later calls return the cached drawable.
    // The pressed state is added before the empty state set because a StateListDrawable uses the
    // first entry that matches and the empty set matches every state; in the other order the
    // highlighted icon would never show.
    if (stateListDrawable == null) {
      stateListDrawable = new StateListDrawable();
      stateListDrawable.addState(new int[] {android.R.attr.state_pressed}, resources.getDrawable(highlightedIcon));
      stateListDrawable.addState(new int[] {}, resources.getDrawable(icon));
    }
    return stateListDrawable;
  }

}
