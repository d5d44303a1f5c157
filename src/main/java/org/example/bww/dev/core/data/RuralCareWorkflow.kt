/*
 * Holds two fixed, ordered checklists of bilingual care guidance: one for a woman preparing for a
 * facility visit, and one for a worker supporting her. Each list is built once, when the object is
 * first accessed, and never changes afterwards, so every reader sees the same entries in the same
 * order. The entries carry no logic, and the object only supplies data.
 */
package org.example.bww.dev.core.data

/**
 * Because this is a Kotlin object it has exactly one instance, and its lists are read-only views
 * of fixed strings with no user data.
 */
object RuralCareWorkflow {
    /**
     * The steps run from before the trip (confirming by phone, planning travel) through the visit
     * to afterwards, and list position is their only ordering. Each entry passes a short key, a
     * Bengali title, an English title, a Bengali body and an English body, in that order, and the
     * English text gives the same guidance as the Bengali.
     */
    val woman: List<CareInstruction> = listOf(
        CareInstruction("confirm", "আগে ফোনে নিশ্চিত করুন", "Confirm before travelling", "নম্বর থাকলে যোগাযোগ করে খোলার সময়, প্রাসঙ্গিক সেবা, খরচ ও কী নিয়ে যেতে হবে জেনে নিন। তালিকার তথ্য যাচাই করা নয়।", "If a number is available, confirm hours, relevant services, fees and what to bring. Listings are unverified."),
        CareInstruction("travel", "যাওয়ার পথ ঠিক করুন", "Plan the journey", "কীভাবে যাবেন, সম্ভাব্য খরচ এবং ফেরার ব্যবস্থা ভেবে রাখুন। দূরত্ব দেখালে সেটি সড়কপথ নয়, সরলরেখায়।", "Plan transport, possible costs and a return route. Any displayed distance is straight-line, not road travel."),
        CareInstruction("documents", "যা দরকার প্রস্তুত রাখুন", "Prepare useful documents", "আগের প্রেসক্রিপশন বা চিকিৎসার কাগজ থাকলে সঙ্গে নিতে পারেন। ব্যক্তিগত তথ্য অন্যকে দেখানোর সিদ্ধান্ত আপনার।", "You may bring prior prescriptions or visit documents. You decide what private information to show."),
        CareInstruction("questions", "কী জানতে চান মনে রাখুন", "Think of your questions", "কোন সমস্যায় সাহায্য চান এবং চিকিৎসাকর্মীকে কী জিজ্ঞেস করবেন তা আগে ভেবে নিন। এখানে কোনো ব্যক্তিগত তথ্য লিখতে হবে না।", "Think about what you want to ask the care team. This screen never asks you to enter private details."),
        CareInstruction("support", "সহায়তাকারী বেছে নিন", "Choose support, if wanted", "আপনি চাইলে বিশ্বাসযোগ্য কাউকে সঙ্গী করতে পারেন; সিদ্ধান্ত আপনার।", "You may bring someone you trust if you wish. The choice is yours."),
        CareInstruction("followup", "পরবর্তী কাজ বুঝে নিন", "Understand the next step", "সেবা শেষে নির্দেশ বুঝতে অসুবিধা হলে আবার জিজ্ঞেস করুন। নিজের ইচ্ছায় পরে রিমাইন্ডার সেট করতে পারবেন।", "Ask if the next steps are unclear. You can choose to set a personal reminder later.")
    )
    /**
     * Keys are unique within this list and within the one above, but followup appears in both, so
     * a key alone does not say which audience an entry belongs to. The same five-argument order
     * applies here.
     */
    val worker: List<CareInstruction> = listOf(
        CareInstruction("explain", "উদ্দেশ্য স্পষ্ট করুন", "Explain the purpose", "কেন এসেছেন ও কোন সহায়তা দেওয়া সম্ভব তা সহজ ভাষায় জানান; কোনো সেবার নিশ্চয়তা দেবেন না।", "Explain the visit and available support in plain language; do not promise services."),
        CareInstruction("choice", "নারীর সম্মতি ও পছন্দকে সম্মান করুন", "Respect consent and choice", "যে কোনো প্রশ্ন এড়িয়ে যাওয়ার এবং তথ্য শেয়ার না করার অধিকার আছে। শুধু কথায় সম্মতি মিললেও এই অ্যাপে verified access চালু হয় না।", "She can skip questions and decline sharing. Verbal agreement does not activate verified app access."),
        CareInstruction("identity", "অন্যের তথ্য দেখবেন না", "Do not access another profile", "স্বাস্থ্যকর্মীর authentication এবং profile switching এখনও বন্ধ। অন্য নারীর নামে self-profile-এ তথ্য লিখবেন না।", "Worker authentication and profile switching are disabled. Never enter a client's data into the self-profile."),
        CareInstruction("verify", "সেবাকেন্দ্রের তথ্য যাচাই করুন", "Verify the facility", "তালিকার নাম, যোগাযোগ, খোলার সময় ও সেবা বাস্তবে নিশ্চিত করুন; অপরীক্ষিত তথ্যকে নিশ্চিত বলবেন না।", "Confirm facility contact details, hours and capabilities. Do not present unverified directory entries as confirmed."),
        CareInstruction("refer", "প্রয়োজনে উপযুক্ত সেবায় পাঠান", "Support a safe referral", "নিজে রোগ নির্ণয় বা ওষুধের নির্দেশ নয়। জরুরি অবস্থা মনে হলে প্রতিষ্ঠিত স্থানীয় জরুরি সেবা-পথ অনুসরণ করুন।", "Do not diagnose or prescribe. For an apparent emergency, use established local emergency pathways."),
        CareInstruction("followup", "পরবর্তী যোগাযোগে নারীর সিদ্ধান্ত", "Respect her follow-up preferences", "তাঁর অনুমতি ছাড়া ফোন, ছবি, অবস্থান, রোগ বা চিকিৎসার বিবরণ সংগ্রহ/পাঠাবেন না।", "Do not capture or send phone numbers, photos, location or medical details without appropriate authorization.")
    )
}
