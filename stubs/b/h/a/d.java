// Stand-in for the support library's Fragment, kept under its obfuscated name: the framework
// Fragment, whose callbacks reach the short names the app overrides.
package b.h.a;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

public class d extends Fragment {
    /** The "called" flag: an override of a lifecycle callback sets it. */
    public boolean H;

    /** onCreate */
    public void a(Bundle savedInstanceState) {
        H = true;
    }

    /** onCreateView */
    public View a(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return null;
    }

    /** onStart */
    public void v() {
        H = true;
    }

    /** onResume */
    public void u() {
        H = true;
    }

    /** onContextItemSelected */
    public boolean a(MenuItem item) {
        return false;
    }

    /** onActivityResult */
    public void a(int requestCode, int resultCode, Intent data) {
    }

    public Context h() {
        return getContext();
    }

    public Activity e() {
        return getActivity();
    }

    public void a(Intent intent) {
        startActivity(intent);
    }

    public void a(Intent intent, int requestCode) {
        startActivityForResult(intent, requestCode);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        a(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return a(inflater, container, savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();
        v();
    }

    @Override
    public void onResume() {
        super.onResume();
        u();
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        return a(item);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        a(requestCode, resultCode, data);
    }
}
