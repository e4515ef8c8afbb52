package com.example.masterplan

import com.example.stubserver.StubServer
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowChoreographer
import java.io.File

/**
 * The start (README): the stub server on localhost, MainActivity in Robolectric pointed at it.
 * -Daccount=EMAIL answers the Google sign-in with that account; -Dclicks="A;B" then clicks those
 * texts in turn. After each step the screen's texts are printed and a PNG is written under target/.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h800dp")
class StartApp {
    @Test fun start() {
        val server = StubServer.start()
        System.setProperty("masterplan.estimates.url", server.url)
        System.setProperty("masterplan.payments.url", server.url)
        ShadowChoreographer.setPaused(true)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val screen = Screen(activity)
        var step = 0
        fun show(what: String) {
            screen.settle()
            val png = File("target/screen-${step++}.png")
            screen.shot(png)
            println("=== $what ($png)\n" + screen.texts().joinToString("\n"))
        }
        show("start")
        System.getProperty("account")?.takeIf { it.isNotBlank() }?.let { email ->
            screen.click(System.getProperty("signInText", "Google"))
            screen.answerSignIn(email)
            show("signed in as $email")
        }
        System.getProperty("clicks")?.split(';')?.filter { it.isNotBlank() }?.forEach {
            screen.click(it)
            show("after click \"$it\"")
        }
        server.stop()
    }
}
