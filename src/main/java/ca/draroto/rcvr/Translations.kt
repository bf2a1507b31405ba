/*
 * Maps fixed French interface strings to Android string resources, so the text shown follows the
 * app's resource localisation. The private table pairs each literal with a resource id. translated
 * looks a literal up and resolves it through a Context. tr does the same inside Compose, using the
 * composition's current Context. A string with no entry is returned exactly as written rather than
 * failing.
 */
package ca.draroto.rcvr

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalContext

/**
 * Keys must match the caller's literal character for character, including typographic apostrophes
 * (’), symbols such as ‹, ●, Ⅱ and ▶, the ellipsis character and trailing punctuation. Any
 * difference, even a straight apostrophe in place of a curly one, misses the lookup, and the
 * French text is shown. The key "Listes (%d)" holds a format placeholder, so the template must be
 * translated first and formatted afterwards, because formatting first produces a string that is
 * not in this table. With mapOf, a repeated key would keep only its last resource id.
 */
private val textResources = mapOf(
    "Guide TV" to R.string.text_3d94f20ec8,
    "À la demande" to R.string.text_33d4ff868e,
    "Réglages" to R.string.text_4ed117e09c,
    "Aucun serveur" to R.string.text_a6a57cf780,
    "Ajouter un serveur" to R.string.text_c4c7835d94,
    "Ajouter un serveur Xtream" to R.string.text_d0dbc6b896,
    "Serveurs Xtream" to R.string.text_c64a578349,
    "Supprimer" to R.string.text_5e5d0216ce,
    "Annuler" to R.string.text_46ad3916f6,
    "Enregistrer" to R.string.text_71dc74873e,
    "Nom" to R.string.text_b2c124536d,
    "Adresse http(s)://" to R.string.text_488242080b,
    "Utilisateur" to R.string.text_721e5b29ab,
    "Mot de passe" to R.string.text_ff9c8b8c06,
    "Bienvenue dans RCVR" to R.string.text_4d8e1fcd8a,
    "Ajoutez votre serveur Xtream. RCVR ne fournit aucune chaîne ni aucun abonnement." to R.string.text_c189aa68e1,
    "Films" to R.string.text_ef9e821ac8,
    "Séries" to R.string.text_812f42b06e,
    "Rechercher" to R.string.text_733d1c7426,
    "Toutes" to R.string.text_42623b97b4,
    "Favoris" to R.string.text_a938830a5c,
    "Regarder en direct" to R.string.text_4095f05988,
    "Télécharger" to R.string.text_cdaaab442d,
    "Maintenant" to R.string.text_4303250da3,
    "‹ Fermer" to R.string.text_51869025f8,
    "Informations vidéo pendant la lecture" to R.string.text_9358f26ae2,
    "Compte RCVR" to R.string.text_38171e935c,
    "Lire hors ligne" to R.string.text_2a879e8713,
    "La synchronisation envoie à RCVR les adresses des serveurs et des guides, les noms d’utilisateur et mots de passe Xtream, les favoris et les listes pour les retrouver sur les appareils liés. RCVR reçoit aussi les identifiants des appareils et leur activité en cours, dont la chaîne ou le titre en cours de lecture." to R.string.text_9456396aa3,
    "J’autorise la synchronisation et j’accepte les conditions d’utilisation." to R.string.text_c671baa7f4,
    "Lire les conditions et la confidentialité" to R.string.text_6acbc55147,
    "Activer la synchronisation" to R.string.text_867b30f3a4,
    "Clé de récupération" to R.string.text_2ce2c4f2e4,
    "Retrouver mon compte" to R.string.text_c5e46de427,
    "Synchroniser maintenant" to R.string.text_2cb491a016,
    "Déconnecter cet appareil" to R.string.text_d8f2579da6,
    "Supprimer le compte RCVR" to R.string.cloud_delete_account,
    "Cette action supprime définitivement votre compte et les données conservées chez RCVR pour vos appareils liés. Vous pourrez continuer à utiliser les serveurs enregistrés sur cet appareil." to R.string.cloud_delete_confirmation,
    "Compte RCVR supprimé." to R.string.cloud_delete_success,
    "La suppression du compte a échoué. Réessayez." to R.string.cloud_delete_failed,
    "Confidentialité" to R.string.text_f19bb4113d,
    "Décodage matériel automatique · Repli sur les décodeurs disponibles sur cet appareil" to R.string.text_408e6fe86c,
    "‹ Guide" to R.string.text_a8a43397ba,
    "Ⅱ Pause" to R.string.text_615d91e5e1,
    "▶ Lecture" to R.string.text_66d494a844,
    "● DIRECT" to R.string.text_cc26b93d0e,
    "Synchronisation terminée" to R.string.text_f22faffd36,
    "Cette émission n’a pas encore commencé." to R.string.text_c535b72b84,
    "Le fournisseur ne propose pas le rattrapage pour cette émission." to R.string.text_30198d4017,
    "Cet appareil ne propose pas de sélecteur de dossier." to R.string.text_b6247586a5,
    "Activez un serveur Xtream pour accéder à son catalogue." to R.string.receiver_5e872d0f2,
    "Afficher les commandes de lecture" to R.string.receiver_7647478ac,
    "Afficher plus" to R.string.receiver_e65e777e2,
    "Ajouter aux favoris" to R.string.receiver_7b2afe7ef,
    "Aucun résultat" to R.string.receiver_1f2648bbe,
    "Aucun serveur actif" to R.string.receiver_dbd9ab7db,
    "Aucun téléchargement" to R.string.receiver_41fedbf3a,
    "Aucun épisode disponible" to R.string.receiver_d490eb759,
    "Aucune chaîne disponible" to R.string.receiver_02c255953,
    "Aucune chaîne favorite" to R.string.receiver_36b63a379,
    "Audio et vidéo" to R.string.receiver_6b29fb139,
    "Automatique" to R.string.receiver_89bd8db00,
    "Avancer dans le guide" to R.string.receiver_09f33ac91,
    "Avancer de 30 secondes" to R.string.receiver_dde01a173,
    "Catégorie" to R.string.receiver_68a5341fc,
    "Chaînes" to R.string.receiver_128c88c64,
    "Choisir une date" to R.string.receiver_7c4ec0229,
    "Compacte" to R.string.receiver_6bf2d3546,
    "Depuis le début" to R.string.receiver_a564cb155,
    "Direct" to R.string.receiver_002c7c684,
    "Désactivés" to R.string.receiver_c11ce5fbe,
    "En différé" to R.string.receiver_52f1cac52,
    "En direct" to R.string.receiver_235df0b17,
    "En pause" to R.string.receiver_239c064e0,
    "Expiration du fournisseur" to R.string.receiver_25d57dbf0,
    "Fermer" to R.string.receiver_711e5f2e1,
    "Général" to R.string.receiver_22d51e852,
    "Heure actuelle" to R.string.receiver_bd299aad4,
    "Listes (%d)" to R.string.receiver_de0366fc2,
    "Listes de chaînes" to R.string.receiver_a5cf5eb6e,
    "Menu" to R.string.receiver_99af6606f,
    "Mettre en pause" to R.string.receiver_42dd586c0,
    "Personnaliser le guide" to R.string.receiver_092b81df3,
    "Pistes audio et sous-titres" to R.string.receiver_b827f85c5,
    "Plein écran" to R.string.receiver_dee312b01,
    "Point de lecture" to R.string.receiver_d1b0edf7d,
    "Programmation indisponible" to R.string.receiver_c6945f452,
    "Rechercher un titre" to R.string.receiver_e658be766,
    "Reculer dans le guide" to R.string.receiver_def226574,
    "Reculer de 30 secondes" to R.string.receiver_96c335968,
    "Regarder" to R.string.receiver_4fa98188e,
    "Remplir l’écran" to R.string.receiver_e19633ea1,
    "Reprendre" to R.string.receiver_ddd913203,
    "Reprise indisponible" to R.string.receiver_124d677d1,
    "Retirer des favoris" to R.string.receiver_2fbf144bb,
    "Retour" to R.string.receiver_ef23a5940,
    "Revoir" to R.string.receiver_dd74a447f,
    "Résultats de recherche" to R.string.receiver_ef41278b4,
    "Résumé de l’émission" to R.string.receiver_ecad02217,
    "Sauvegarde cloud" to R.string.receiver_4e41bd597,
    "Serveurs et guides EPG" to R.string.receiver_a4fcb8460,
    "Sous-titres" to R.string.receiver_b4463f517,
    "Spacieuse" to R.string.receiver_403922c40,
    "Standard" to R.string.receiver_ef6691545,
    "Tout le catalogue" to R.string.receiver_280701c46,
    "Toutes les chaînes" to R.string.receiver_7fbeea9fb,
    "Téléchargements" to R.string.receiver_9581d056e,
    "Voir les détails" to R.string.receiver_40ff3d974,
    "Actualiser le guide" to R.string.receiver_148ca987b,
    "Actualisation du guide…" to R.string.guide_refreshing,
    "Guide indisponible" to R.string.guide_unavailable,
)

/**
 * Resolves the resource id with Context.getString, which picks the value for that Context's
 * configuration and locale, so the same key can give different text after a language change.
 * getString is called without format arguments, so a resource whose value holds placeholders comes
 * back with them unfilled. When the map has no entry, the elvis operator returns the input itself:
 * an unmapped "Bonjour" returns "Bonjour".
 */
fun translated(context: Context, text: String): String =
    textResources[text]?.let(context::getString) ?: text

@Composable
fun tr(text: String): String = translated(LocalContext.current, text)
