/*
 * Robolectric tests of the account screens against the local TestServer: the saved login on
 * launch, the login form, signup and the photo upload after it. Each test queues a JSON reply for
 * a path and drives the screen by clicks. It then waits, with the base class helpers, for the
 * posted form, a toast or the next started activity. The helpers passed, launch, login and signup
 * build replies and fill forms, so one test can repeat a flow against different replies.
 */
package com.example.hsjdriver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.example.hsjdriver.activity.LoadingActivity;
import com.example.hsjdriver.activity.LoginActivity;
import com.example.hsjdriver.activity.MainActivity;
import com.example.hsjdriver.activity.NewOrder;
import com.example.hsjdriver.activity.SignupActivity;
import com.example.hsjdriver.activity.StartCar;
import com.example.hsjdriver.activity.UploadActivity;
import com.example.hsjdriver.app.AppInfo;

import java.io.File;
import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

public class AccountTest extends AppTestBase {

	/**
	 * The device's media scanner, which a camera intent with a file Uri goes through when the app
	 * targets an SDK below 30; it hands the file's Uri back.
	 */
	public static class MediaScanner extends ContentProvider {
		@Override
		public Bundle call(String method, String arg, Bundle extras) {
			Bundle out = new Bundle();
			out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
			return out;
		}

		public boolean onCreate() { return true; }
		public Cursor query(Uri uri, String[] p, String s, String[] a, String o) { return null; }
		public String getType(Uri uri) { return null; }
		public Uri insert(Uri uri, ContentValues values) { return null; }
		public int delete(Uri uri, String s, String[] a) { return 0; }
		public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
	}

	private static final String LOGIN = "/user/login.json";
	private static final String SIGNUP = "/applyer/insert.json";

	private SharedPreferences prefs() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("HSJDriver", Context.MODE_PRIVATE);
	}

	/**
	 * Builds a passing login reply. A null order gives hasOrder "no"; otherwise the reply carries
	 * an order whose status picks the next screen. Keys such as custormerMobile are spelled as the
	 * app reads them. The times carry seconds and a fraction so tests can check the app trims
	 * them, e.g. "2026-12-15 10:30:00.0" becomes "2026-12-15 10:30".
	 */
	private static String passed(String onLine, String order) {
		return "{\"passLogin\":\"true\",\"driverId\":\"7\",\"onLine\":\"" + onLine + "\",\"hasOrder\":"
				+ (order == null ? "\"no\"" : "\"yes\",\"order\":{\"orderId\":\"3\",\"custormerMobile\":\"13911112222\","
						+ "\"callInTime\":\"2026-12-15 10:30:00.0\",\"startPrice\":\"39\",\"startKM\":\"1200\","
						+ "\"startPlace\":\"人民广场\",\"startTime\":\"2026-12-15 10:40:00.0\",\"status\":\"" + order + "\"}") + "}";
	}

	/** Starts the app with a saved login against the given reply, past the splash. */
	private void launch(String reply) {
		prefs().edit().putString("isLogin", "true").putString("username", "13800000000")
				.putString("password", "pw").commit();
		server.reply(LOGIN, reply);
		Robolectric.setupActivity(LoadingActivity.class);
		// Advancing the main looper two seconds runs the delayed tasks due in that span, which
		// takes the app past the splash to its login request.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
	}

	@Test
	public void launchWithSavedLoginLogsInAndOpensMainScreen() {
		launch(passed("offLine", null));
		TestServer.Request sent = request(LOGIN, 1);
		assertEquals("13800000000", sent.form.get("userName"));
		assertEquals("pw", sent.form.get("password"));
		untilStarted(MainActivity.class);
		assertEquals("7", prefs().getString("uid", ""));
	}

	@Test
	public void launchWithSavedLoginRoutesByReply() {
		launch("{\"passLogin\":\"false\"}");
		untilStarted(LoginActivity.class);
		untilToast("您的帐号或者密码不正确！");

		launch(passed("onLine", null));
		untilStarted(LoginActivity.class);
		untilToast("不能重复登录！");

		launch("{}");
		untilStarted(LoginActivity.class);
		untilToast("系统错误！");

		launch(passed("offLine", "created"));
		untilStarted(NewOrder.class);
		assertEquals("13911112222", AppInfo.customerPhone);
		assertEquals("2026-12-15 10:30", AppInfo.customerCallTime);
		assertEquals("3", AppInfo.orderId);

		launch(passed("offLine", "driving"));
		untilStarted(StartCar.class);
		assertEquals("人民广场", AppInfo.startPlace);
		assertEquals("2026-12-15 10:40", AppInfo.startCarTime);
		assertEquals("1200", AppInfo.startKM);
	}

	private Activity login(String phone, String password) {
		Activity login = Robolectric.setupActivity(LoginActivity.class);
		((EditText) login.findViewById(R.id.userName)).setText(phone);
		((EditText) login.findViewById(R.id.password)).setText(password);
		login.findViewById(R.id.LoginButton).performClick();
		return login;
	}

	@Test
	public void loginPostsTheFormSavesItAndOpensTheNextScreen() {
		server.reply(LOGIN, passed("offLine", null));
		login("13800000000", "pw");
		TestServer.Request sent = request(LOGIN, 1);
		assertEquals("13800000000", sent.form.get("userName"));
		assertEquals("pw", sent.form.get("password"));
		assertEquals("Android", sent.form.get("clienType"));
		untilStarted(MainActivity.class);
		assertEquals("true", prefs().getString("isLogin", ""));
		assertEquals("7", prefs().getString("uid", ""));
	}

	@Test
	public void loginRefusesBadInputWrongPasswordAndASecondLogin() {
		// 12800000000 and a blank password are both refused before any post, and the zero request
		// count covers both.
		login("12800000000", "pw");
		untilToast("账号或密码输入不正确！");
		login("13800000000", " ");
		assertEquals(0, server.requests.size());

		server.reply(LOGIN, "{\"passLogin\":\"false\"}");
		login("13800000000", "bad");
		request(LOGIN, 1);
		untilToast("您的帐号或者密码不正确！");

		server.reply(LOGIN, passed("onLine", null));
		// A reply showing the driver already online leaves the login screen open and starts no
		// other screen.
		Activity again = login("13800000000", "pw");
		untilToast("不能重复登录！");
		assertFalse(again.isFinishing());
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity());
	}

	private Activity signup(String name, String phone) {
		Activity signup = Robolectric.setupActivity(SignupActivity.class);
		((EditText) signup.findViewById(R.id.name)).setText(name);
		((EditText) signup.findViewById(R.id.telenum)).setText(phone);
		((EditText) signup.findViewById(R.id.passwd)).setText("pw");
		signup.findViewById(R.id.SubmitButton).performClick();
		return signup;
	}

	@Test
	public void signupPostsTheFormAndOpensUpload() {
		server.reply(SIGNUP, "{\"state\":\"okay\"}");
		signup("张三", "13800000000");
		TestServer.Request sent = request(SIGNUP, 1);
		assertEquals("张三", sent.form.get("name"));
		assertEquals("13800000000", sent.form.get("telenum"));
		assertEquals("pw", sent.form.get("passwd"));
		untilStarted(UploadActivity.class);
	}

	@Test
	public void signupRefusesBadInputAndReportsARefusal() {
		// A ten-digit phone is refused with a toast, and an empty name is refused as well; neither
		// one posts.
		signup("张三", "1380000000");
		untilToast("姓名或手机号码输入不正确！");
		signup("", "13800000000");
		assertEquals(0, server.requests.size());

		// A state of exists is treated as a refusal and reported with the toast below.
		server.reply(SIGNUP, "{\"state\":\"exists\"}");
		Activity signup = signup("张三", "13800000000");
		untilToast("姓名或手机号码或密码输入不正确！");
		signup.findViewById(R.id.BackButton).performClick();
		untilStarted(LoginActivity.class);
	}

	@Test
	public void uploadTakesThePhotoPostsItAndLeadsToLogin() throws Exception {
		server.reply(SIGNUP, "{\"state\":\"okay\"}");
		signup("张三", "13800000000");
		// The upload screen is built from the intent that signup started; the multipart body below
		// contains the name and phone entered at signup.
		Activity upload = Robolectric.buildActivity(UploadActivity.class, untilStarted(UploadActivity.class))
				.setup().get();
		upload.findViewById(R.id.SubmitButton).performClick();
		untilToast("请先拍照");

		// Both are in place before the TakePhoto click that starts the capture.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Robolectric.buildContentProvider(MediaScanner.class).create(MediaStore.AUTHORITY);
		upload.findViewById(R.id.TakePhoto).performClick();
		Intent camera = shadowOf(upload).getNextStartedActivity();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		// RESULT_OK with null data stands for a photo written to the requested file; the button
		// then reads 重拍 and the placeholder text is cleared.
		shadowOf(upload).receiveResult(camera, Activity.RESULT_OK, null);
		assertEquals("\n\n重拍", ((Button) upload.findViewById(R.id.TakePhoto)).getText().toString());
		assertEquals("", ((TextView) upload.findViewById(R.id.PhotoArea)).getText().toString());

		upload.findViewById(R.id.SubmitButton).performClick();
		// This is request 2 on the same path because the signup form made request 1; this one is
		// multipart, with the photo sent as temp.jpg.
		String body = request(SIGNUP, 2).body;
		assertTrue(body.contains("name=\"telenum\"") && body.contains("13800000000"));
		assertTrue(body.contains("张三"));
		assertTrue(body.contains("name=\"photo\"; filename=\"temp.jpg\""));
		until(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().startsWith("您的信息已经提交"));
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		untilStarted(LoginActivity.class);

		// With the server stopped, the post fails, and that must both show the system-error toast
		// and dismiss the progress dialog.
		server.stop();
		upload.findViewById(R.id.SubmitButton).performClick();
		untilToast("系统错误！");
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}
}
