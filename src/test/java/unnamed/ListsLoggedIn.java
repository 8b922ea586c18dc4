package unnamed;

import org.junit.After;
import org.junit.Before;

/** The set-up of the tests that run on the contact lists: logged in as 10001, logged out after. */
abstract class ListsLoggedIn {
    MainScreen main;

    @Before
    public void logIn() throws Exception {
        main = Host.logInToLists(10001L);
    }

    @After
    public void logOut() {
        Host.logOutOfLists();
    }
}
