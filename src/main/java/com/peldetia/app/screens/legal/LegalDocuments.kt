/*
 * Holds the app's three legal texts, a privacy policy, terms of service and a cookies policy, as
 * top-level LegalDocument values, each built from a title, a last-updated date, a one-paragraph
 * summary and an ordered list of LegalSection entries. Every document takes its date from the same
 * constant, and its contact address comes in through string templates, so editing either constant
 * changes all three documents at once. Sections and paragraphs appear in list order, so moving an
 * entry moves it in the text. A few paragraphs are picked by an if expression inside listOf, so
 * each of those lists holds exactly one of its two alternatives. All values are built once, when
 * this file's top-level properties are first used.
 */
package com.peldetia.app.screens.legal

/**
 * Serves as the shared lastUpdated for all three documents, and their Changes sections promise
 * readers that this date moves whenever the text does, so it must be edited with any change to a
 * paragraph. As a const val it is copied into each place that uses it when the code is compiled,
 * and other modules that read it keep the old value until they are rebuilt.
 */
const val PELDETIA_LEGAL_LAST_UPDATED = "28 October 2026"

/** Where readers write with questions and requests. */
const val PELDETIA_CONTACT_EMAIL = "contact@safetyapp.example"

/** The Privacy Policy. */
val peldetiaPrivacyPolicy = LegalDocument(
    title = "Privacy Policy",
    lastUpdated = PELDETIA_LEGAL_LAST_UPDATED,
    summary = "Most of your information stays on your phone. During an emergency, Peldetia " +
        "sends your first name, the kind of help and your location to Peldetia's servers, " +
        "to your Family & Friends, and to any station it texts. " +
        "It is not sold or used for ads.",

    sections = listOf(
        LegalSection(
            heading = "Who this is about",
            paragraphs = listOf(
                "Peldetia is a personal-safety app for the Philippines. This policy explains what " +
                    "it collects, why, where it goes, and how to get rid of it.",
                "Contact for any question or request in this policy: $PELDETIA_CONTACT_EMAIL.",
            ),
        ),

        LegalSection(
            heading = "What Peldetia collects",
            paragraphs = listOf(
                "Account details. If you create an account, your email address. Your password " +
                    "is never stored, only a scrambled form of it that cannot be turned back into " +
                    "your password.",
                "Your emergency profile. The name, phone number and medical notes you choose to " +
                    "enter. Every one of these fields is optional and the app never blocks you for " +
                    "leaving them empty.",
                "Your Safety Circle. Names, phone numbers and relationships of the people you add " +
                    "so Peldetia can alert them during an emergency.",
                "Location. Peldetia uses your location only during an emergency. When one starts, " +
                    "by voice, typing or the SOS button, your location is texted to your Family & " +
                    "Friends and written to Peldetia's servers for any station that was sent a link. " +
                    "Until you press I'm safe, Peldetia keeps sharing your location every 10 to 30 " +
                    "seconds, even with the screen off. Outside an emergency it does not track you.",
                "Voice. Peldetia listens for her wake phrase (only if you turn it on, and only while " +
                    "the app is open); your phone's speech service turns that into text, on most " +
                    "phones through Google's servers. When you talk with Peldetia, your voice itself " +
                    "is streamed live through Peldetia's server (Cloudflare) to Google Gemini so she " +
                    "can understand and answer you, during an emergency too. Peldetia itself never " +
                    "saves recordings.",
                "Your voiceprint, only if you turn on Recognize my voice. Peldetia makes it from " +
                    "three short lines you read, and uses it on a voice call to tell whether it " +
                    "is you speaking. It is kept only on this phone and is never sent anywhere. " +
                    "The lines you read are not saved.",
                "Contacts. If you pick someone from your phone's contacts, Peldetia reads only that " +
                    "person's name and number.",
                "Emergency history. A record of emergencies you triggered and whether each alert " +
                    "to your contacts actually went through.",
                "Your conversations with Peldetia. What you asked and what she answered, kept on " +
                    "this phone so you can read them again. Each one shows you whether it is still " +
                    "only on this phone or has been copied to your account, and you can delete " +
                    "any of them at any time.",
                "Subscription status. Whether Peldetia+ is active. You pay on PayPal's own page, so " +
                    "your card and PayPal details are handled entirely by PayPal. Peldetia never " +
                    "sees or stores them.",
            ),
        ),

        LegalSection(
            heading = "Medical information",
            paragraphs = listOf(
                "Medical notes are sensitive personal information under the Philippines' Data " +
                    "Privacy Act of 2012 (Republic Act 10173). Peldetia asks for them separately " +
                    "and stores them only if you choose to enter them and agree. They are kept " +
                    "only on this phone, for you to show the people helping you. Peldetia does not " +
                    "send them to anyone: not in texts, not to stations, not to its servers, not " +
                    "to Gemini.",
                "You can clear that field at any time in the app, and clearing it removes it.",
            ),
        ),

        LegalSection(
            heading = "Your voiceprint",
            paragraphs = listOf(
                "A voiceprint is biometric information, which the Data Privacy Act treats as " +
                    "sensitive. Peldetia only makes one if you switch on Recognize my voice in " +
                    "Voice & Speech and agree. It is a list of numbers describing how your voice " +
                    "sounds, made and kept on this phone by a speech model that runs on the " +
                    "phone. It is never sent to Peldetia's servers, to Gemini or to anyone else.",
                "On a call, Peldetia uses it only to decide whether to answer: she stays quiet when " +
                    "she is sure it is someone else, and answers when she is unsure. Help words " +
                    "like \"tulong\" are always answered, and nothing is held back during an " +
                    "emergency. What anyone says on a call still goes to Gemini as described above.",
                "Forget my voice in Voice & Speech deletes it, and so does deleting your " +
                    "account. Removing the voice helper deletes the downloaded speech model as well.",
            ),
        ),

        LegalSection(
            heading = "Where your information is kept",
            paragraphs = listOf(
                "On your phone, in the app's own database. Android's automatic cloud backup is " +
                    "switched off for Peldetia, so none of it is copied to Google Drive or restored " +
                    "onto another phone.",
                "Your conversations are written to this phone first, always, so chat keeps " +
                    "working with no signal, and only then offered to your account.",
                "If you create an account, your email and the Safety Circle you share with other " +
                    "people are also stored on Peldetia's servers so your circle works across the " +
                    "phones in it.",
                "During an emergency, Peldetia's servers (Google Firebase) also hold a record of it: " +
                    "when it started and ended, the kind of help, your location, and for each " +
                    "station sent a link, the station's name and what it tapped. When you press " +
                    "I'm safe, your location is removed from every station's link.",
            ),
        ),

        LegalSection(
            heading = "What leaves your phone, and when",
            paragraphs = listOf(
                "To your Safety Circle: your name, location and emergency details, when you start " +
                    "an emergency. This is the whole point of the feature and only happens when " +
                    "you trigger it.",
                "To emergency responders: whatever you tell them. Peldetia opens your phone's " +
                    "dialler with 911 entered; you press call. Peldetia never places a call by itself.",
                // The configured value is blank in this build, so the fallback text is used.
                if ("".isNotBlank()) {
                    "To nearby emergency services, by text message, automatically: when an " +
                        "emergency starts, Peldetia looks up the nearest hospitals, police or fire " +
                        "stations and sends each one a text from your phone with your first name, " +
                        "the kind of help you need, and a private link that shows where you are " +
                        "until you press I'm safe. This is sent without asking you first, because " +
                        "you may not be able to answer. It uses your own phone number and mobile " +
                        "plan, and your carrier's usual charges apply. Peldetia cannot tell whether " +
                        "anyone received or read it: many of these are landline switchboards that " +
                        "cannot receive texts at all, which is why 911 stays the main route. Anyone " +
                        "holding a station's link can see your location while the emergency is on."
                } else {
                    "To nearby emergency services: this version of Peldetia cannot look up stations, " +
                        "so it does not text any. Call 911."
                },
                "To Google Gemini, through Peldetia's server (Cloudflare): what you type to Peldetia, " +
                    "and your voice when you talk with her, so she can answer. Not your medical " +
                    "notes, not your contacts. Peldetia uses Gemini's free tier, where Google may " +
                    "keep what is sent, have people review it, and use it to improve its products, " +
                    "so don't share medical or other personal details with her unless you need to.",
                "To map and route services, during an emergency: OpenStreetMap's map servers " +
                    "(the map on your screen and on a station's page) and the OSRM routing server " +
                    "(travel times), which receive the map area and the start and end points of a " +
                    "route.",
                "To OpenStreetMap's place search (Nominatim), only when you ask Peldetia for the " +
                    "nearest hospital, police or fire station: your location, to find the closest " +
                    "ones.",
                "To PayPal: your subscription, if you subscribe to Peldetia+.",
                "To Peldetia's website, once, if you turn on Recognize my voice: the phone downloads " +
                    "the speech model (about 30 MB) from safetyapp.example. Cloudflare sees your " +
                    "phone's internet address, as any website does. Nothing about your voice is " +
                    "sent.",
                "To Peldetia's website, safetyapp.example (hosted by Cloudflare): about twice a day " +
                    "the app asks for a small public file that says which version of Peldetia is " +
                    "newest, so it can tell you when an update is ready. Like any website, " +
                    "Cloudflare sees your phone's internet address and the kind of app asking. " +
                    "Nothing else about you is sent, and Peldetia keeps no account or log of this.",
                "Nowhere else. Peldetia does not sell your information, does not share it with " +
                    "advertisers or data brokers, and carries no advertising or analytics " +
                    "tracking. Some of these services keep data outside the Philippines.",
            ),
        ),

        LegalSection(
            heading = "Third parties Peldetia relies on",
            paragraphs = listOf(
                "Google Gemini: answers what you ask the assistant, typed or spoken (free " +
                    "tier; see above).",
                "Cloudflare: runs Peldetia's two small servers. One carries your chats and your " +
                    "voice to Gemini; the other runs the Peldetia+ checkout and records your " +
                    "subscription.",
                "Google Firebase: accounts, Safety Circle sync, and the emergency records and " +
                    "station links described above.",
                "PayPal: Peldetia+ subscriptions.",
                "Your phone's speech recognition (on most phones, Google's): turns your speech " +
                    "into text.",
                "OpenStreetMap and OSRM: the map and travel times during an emergency, and the " +
                    "nearby places Peldetia shows when you ask for them.",
                "Cloudflare: hosts the web page a station opens from its link, and a small " +
                    "public file that says which version of Peldetia is newest. Peldetia asks for that " +
                    "file about twice a day to tell you when an update is ready; the request " +
                    "carries nothing about you.",
                "Instagram: the Follow button on Peldetia's chat opens @safetyapp in your " +
                    "Instagram app or browser. Peldetia sends nothing to Instagram; from there on, " +
                    "Instagram's own privacy policy applies.",
                if ("".isNotBlank()) {
                    "Google Places: finds the hospitals, police and fire stations near you during " +
                        "an emergency, and their public phone numbers. Peldetia sends it your " +
                        "location to do that, and only during an emergency."
                } else {
                    "Google Places: not used in this version."
                },
                "Each of these handles only what is described above, and each has its own " +
                    "privacy policy.",
            ),
        ),

        LegalSection(
            heading = "How long it is kept",
            paragraphs = listOf(
                "On this phone, until you delete it or uninstall Peldetia. On Peldetia's servers, " +
                    "until you delete your account: your location is removed from station links " +
                    "when an emergency ends, and the emergency record stays until then.",
                "Settings, Privacy & Security, Delete my account removes your account, your " +
                    "Safety Circle, your emergency history and your station links from Peldetia's " +
                    "servers, then clears this phone. You can also write to " +
                    "$PELDETIA_CONTACT_EMAIL and it will be deleted within 30 days. Deleting your " +
                    "account also cancels your Peldetia+ subscription in PayPal and removes its " +
                    "record. Texts already sent to people and stations stay on their phones, " +
                    "and PayPal keeps its own record of past payments, as the law requires of it.",
            ),
        ),

        LegalSection(
            heading = "Your rights",
            paragraphs = listOf(
                "Under the Data Privacy Act of 2012 you may ask what Peldetia holds about you, " +
                    "correct it, object to how it is used, ask for a copy, or have it erased. " +
                    "Write to $PELDETIA_CONTACT_EMAIL and you will get an answer within 30 days.",
                "You can also refuse location, microphone, notification or SMS permission " +
                    "outright. Refusing any of them switches off that feature and nothing else. " +
                    "SOS still opens your dialer with 911 without any of them; " +
                    "without SMS, nobody is texted, and without location, nobody is told where " +
                    "you are.",
                "If you believe your rights have been breached you may complain to the " +
                    "National Privacy Commission (privacy.gov.ph).",
            ),
        ),

        LegalSection(
            heading = "Children",
            paragraphs = listOf(
                "Peldetia is only for people 18 and older, because it handles location and health " +
                    "details and sends chats and voice to Google Gemini, whose own terms are " +
                    "for adults. If you believe someone younger has an account, write to " +
                    "$PELDETIA_CONTACT_EMAIL and it will be removed.",
            ),
        ),

        LegalSection(
            heading = "Changes",
            paragraphs = listOf(
                "If what Peldetia collects or where it goes changes, this policy changes with it " +
                    "and the date at the top changes too.",
            ),
        ),
    ),
)

/** The Terms of Service. */
val peldetiaTermsOfService = LegalDocument(
    title = "Terms of Service",
    lastUpdated = PELDETIA_LEGAL_LAST_UPDATED,
    summary = "Peldetia helps you reach help faster. It is not an emergency service itself, " +
        "and it cannot promise to work when a phone, a network or a battery does not.",

    sections = listOf(
        LegalSection(
            heading = "Peldetia is not an emergency service",
            paragraphs = listOf(
                "This is the most important thing in this document. Peldetia is a tool that helps " +
                    "you contact emergency services and the people close to you. It is not itself " +
                    "an ambulance, a fire service, the police, a hospital, or a dispatcher, and it " +
                    "does not replace any of them.",
                "In an emergency, calling 911 directly is always a valid thing to do and is never " +
                    "the wrong choice. Never delay calling for help because you are waiting for " +
                    "an app.",
            ),
        ),

        LegalSection(
            heading = "What Peldetia cannot promise",
            paragraphs = listOf(
                "Peldetia runs on your phone, and everything your phone depends on, it depends on " +
                    "too. It cannot work if the battery is dead, the phone is off or broken, " +
                    "there is no mobile signal or internet where you need it, permissions are " +
                    "switched off, Android stops the app, or a service it relies on is down.",
                "Location can be wrong or unavailable indoors, underground or in poor signal. " +
                    "Voice recognition can mishear you, especially in noise \u2014 which is exactly " +
                    "when you are most likely to need it. Alerts to your Safety Circle depend on " +
                    "their phones working too.",
                "Peldetia tells you what actually happened rather than what was attempted. It will " +
                    "not tell you help was contacted, your family was notified, or your location " +
                    "was shared unless the phone confirmed it. If something failed, it says so.",
            ),
        ),

        LegalSection(
            heading = "The assistant is AI, and AI gets things wrong",
            paragraphs = listOf(
                "Peldetia's conversational answers come from an AI model. It can be wrong, incomplete " +
                    "or confidently mistaken, and it is not a doctor, a nurse, a lawyer or a " +
                    "trained dispatcher. Nothing it says is medical, legal or professional advice.",
                "Do not rely on the assistant to decide whether something is a real emergency. " +
                    "If you think it might be, treat it as one.",
                "The parts of Peldetia that matter most in an emergency \u2014 the SOS button, the " +
                    "emergency screen, dialling 911 \u2014 never wait on the AI and work whether " +
                    "or not it is reachable or you have internet.",
            ),
        ),

        LegalSection(
            heading = "Using Peldetia",
            paragraphs = listOf(
                "You need to be 18 or older to use Peldetia.",
                "Keep your emergency profile and Safety Circle accurate \u2014 Peldetia can only pass " +
                    "on what you gave it, and out-of-date contact details in an emergency help " +
                    "nobody.",
                "Only add people to your Safety Circle who know and agree that you have added " +
                    "them. Their phone number is their information, not yours.",
                "Do not use Peldetia to raise false alarms or to send emergency alerts to people " +
                    "who have not agreed to receive them. False alarms take responders away from " +
                    "someone who needs them, and may be against the law.",
            ),
        ),

        LegalSection(
            heading = "Your account",
            paragraphs = listOf(
                "You are responsible for keeping your password to yourself. If you think someone " +
                    "else has got into your account, write to $PELDETIA_CONTACT_EMAIL.",
                "You can ask for your account and its data to be deleted at any time \u2014 see " +
                    "the Privacy Policy.",
            ),
        ),

        LegalSection(
            heading = "Peldetia+",
            paragraphs = listOf(
                "Peldetia+ is an optional paid subscription, sold by Peldetia (run by Juan Dela " +
                    "Cruz) through PayPal: \u20b1299 a month or \u20b12,990 a year, or \u20b1149 " +
                    "a month for someone signed in with a confirmed @lpu.edu.ph email.",
                "It renews automatically on the same date each month or year until you cancel. " +
                    "Cancel any time in PayPal (Settings, Payments, Automatic payments). " +
                    "Cancelling stops the next charge, and Peldetia+ stays on until the end of the " +
                    "period already paid.",
                "There are no refunds for part of a period. If you were charged by mistake, " +
                    "write to $PELDETIA_CONTACT_EMAIL within 7 days and it will be refunded.",
                "The student price needs a confirmed @lpu.edu.ph email. Peldetia checks it again " +
                    "while you use the app; if it can't be confirmed for a year, the student plan " +
                    "stops renewing. Peldetia is not affiliated with or endorsed by Lyceum of the " +
                    "Philippines University.",
                "Emergency features that work without a subscription keep working without one.",
            ),
        ),

        LegalSection(
            heading = "Liability",
            paragraphs = listOf(
                "Peldetia is provided as it is, without a guarantee that it will be available, " +
                    "accurate or uninterrupted. To the fullest extent Philippine law allows, " +
                    "Peldetia and its developer are not liable for loss or harm arising from the " +
                    "app being unavailable, delayed, or wrong, or from an alert or location that " +
                    "did not arrive.",
                "Nothing here removes a liability that the law does not allow to be removed.",
            ),
        ),

        LegalSection(
            heading = "Governing law",
            paragraphs = listOf(
                "These terms are governed by the laws of the Republic of the Philippines.",
            ),
        ),

        LegalSection(
            heading = "Changes",
            paragraphs = listOf(
                "If these terms change, the date at the top changes and the new version appears " +
                    "here. Continuing to use Peldetia after that means you accept the change.",
            ),
        ),

        LegalSection(
            heading = "Contact",
            paragraphs = listOf(
                "Questions about these terms: $PELDETIA_CONTACT_EMAIL.",
            ),
        ),
    ),
)

/** The Cookies Policy. */
val peldetiaCookiesPolicy = LegalDocument(
    title = "Cookies",
    lastUpdated = PELDETIA_LEGAL_LAST_UPDATED,
    summary = "Peldetia does not use cookies. It is an app, not a website, and it has no browser " +
        "to put them in.",

    sections = listOf(
        LegalSection(
            heading = "There are no cookies",
            paragraphs = listOf(
                "Cookies are small files a website stores in your browser. Peldetia is a native " +
                    "Android app with no browser and no web pages in it, so there is nothing for " +
                    "a cookie to be set in and none is ever set.",
                "Nothing in Peldetia tracks you across other apps or websites, and there is no " +
                    "advertising identifier, no tracking pixel and no analytics SDK in it.",
            ),
        ),

        LegalSection(
            heading = "What Peldetia stores instead",
            paragraphs = listOf(
                "On your phone: your emergency profile, your Safety Circle, your emergency " +
                    "history and your settings, in the app's own database. This is what makes " +
                    "the app work at all rather than anything about watching you, and Android's " +
                    "cloud backup is switched off for it.",
                "Your sign-in: if you have an account, a token that keeps you signed in so you " +
                    "are not asked for your password every time. It identifies your account to " +
                    "Peldetia and to nobody else.",
                "All of it is removed when you uninstall the app. The Privacy Policy sets out " +
                    "the rest, including how to have an account and its data deleted.",
            ),
        ),

        LegalSection(
            heading = "If that ever changes",
            paragraphs = listOf(
                "If Peldetia ever gains something that does use cookies \u2014 a help centre opened " +
                    "inside the app, say \u2014 this document will say so before it ships, and " +
                    "will name what is set and why.",
            ),
        ),

        LegalSection(
            heading = "Contact",
            paragraphs = listOf(
                "Questions about any of this: $PELDETIA_CONTACT_EMAIL.",
            ),
        ),
    ),
)
