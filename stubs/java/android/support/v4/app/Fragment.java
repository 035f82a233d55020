// Stand-in for the support library Fragment (obfuscated members), on the platform android.app.Fragment.
package android.support.v4.app;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.c_2;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class Fragment extends android.app.Fragment {

    @Override
    public void onCreate(Bundle savedInstanceState) { a(savedInstanceState); }

    public void a(Bundle savedInstanceState) { super.onCreate(savedInstanceState); }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return a(inflater, container, savedInstanceState);
    }

    public View a(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onResume() { t(); }

    public void t() { super.onResume(); }

    @Override
    public void onPause() { u(); }

    public void u() { super.onPause(); }

    @Override
    public void onDestroy() { v(); }

    public void v() { super.onDestroy(); }

    @Override
    public void onHiddenChanged(boolean hidden) { c(hidden); }

    public void c(boolean hidden) { super.onHiddenChanged(hidden); }

    public c_2 l() { return (c_2) getActivity(); }

    public Bundle h() { return getArguments(); }

    public void g(Bundle args) { setArguments(args); }

    public n n() { return new n(getFragmentManager()); }

    public boolean q() { return isAdded(); }

    public View s() { return getView(); }

    public void a(Intent intent) { startActivity(intent); }
}
