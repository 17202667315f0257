#!/bin/sh
# Makes the sample library of the stand-ins with ffmpeg (a few seconds per clip, small frames, real
# h264/aac that mpv plays) and writes its description file library.json (format: see
# stubs/src/main/kotlin/tv/soldefen/stubs/Library.kt). Also the preroll folder and the update folder.
# Usage: stubs/make-sample.sh [folder]   (default stubs/sample, git-ignored)
set -eu
OUT=${1:-$(dirname "$0")/sample}
mkdir -p "$OUT/films" "$OUT/extras" "$OUT/prerolls" "$OUT/shows/Les Marées" "$OUT/images" "$OUT/updates"
OUT=$(cd "$OUT" && pwd)
TMP=$(mktemp -d)
trap 'rm -rf "$TMP"' EXIT
ENC="-c:v libx264 -preset veryfast -crf 30 -g 24 -pix_fmt yuv420p -c:a aac -b:a 48k -ac 2"

cat > "$TMP/fr.srt" <<'EOF'
1
00:00:00,500 --> 00:00:03,500
Le phare s'allume au crépuscule.

2
00:00:04,000 --> 00:00:07,500
Personne ne l'a jamais vu s'éteindre.
EOF
cat > "$TMP/fr-forced.srt" <<'EOF'
1
00:00:02,000 --> 00:00:04,000
[Panneau : « Défense d'entrer »]
EOF
cat > "$TMP/en.srt" <<'EOF'
1
00:00:00,500 --> 00:00:03,500
The lighthouse comes on at dusk.

2
00:00:04,000 --> 00:00:07,500
Nobody has ever seen it go dark.
EOF

# film SIZE FILE: 60 s (long enough to stop and resume), French (default) and English audio, French subtitles and French forced ones
# embedded, English subtitles beside it.
film() {
    ffmpeg -y -v error -f lavfi -i "testsrc2=size=$1:rate=24:duration=60" \
        -f lavfi -i "sine=frequency=440:duration=60" -f lavfi -i "sine=frequency=660:duration=60" \
        -i "$TMP/fr.srt" -i "$TMP/fr-forced.srt" \
        -map 0:v -map 1:a -map 2:a -map 3:s -map 4:s $ENC -c:s srt \
        -metadata:s:a:0 language=fre -metadata:s:a:1 language=eng \
        -metadata:s:s:0 language=fre -metadata:s:s:1 language=fre \
        -disposition:a:0 default -disposition:a:1 0 -disposition:s:0 0 -disposition:s:1 forced "$OUT/films/$2.mkv"
    cp "$TMP/en.srt" "$OUT/films/$2.en.srt"
}

# clip SOURCE SECONDS FREQUENCY FILE: one video source, French audio.
clip() {
    ffmpeg -y -v error -f lavfi -i "$1:rate=24:duration=$2" -f lavfi -i "sine=frequency=$3:duration=$2" \
        -map 0:v -map 1:a $ENC -metadata:s:a:0 language=fre "$4"
}

echo "Échantillon dans $OUT"
film 384x216 "Le Phare (2021) - 1080p"
film 256x144 "Le Phare (2021) - 720p"
clip "smptebars=size=320x180" 6 520 "$OUT/films/La Dune (2019).mkv"
clip "testsrc=size=320x180" 3 600 "$OUT/extras/Le Phare - bande-annonce.mp4"
clip "rgbtestsrc=size=320x180" 3 300 "$OUT/prerolls/Bonus Soldefen.mp4"
for ep in 1 2 3 4 5; do
    clip "testsrc2=size=320x180" 5 $((300 + ep * 60)) "$OUT/shows/Les Marées/Episode $ep.mkv"
done
ffmpeg -y -v error -f lavfi -i "sine=frequency=330:duration=6" -c:a aac -b:a 48k "$OUT/shows/Les Marées/theme.m4a"
ffmpeg -y -v error -f lavfi -i "testsrc2=size=300x450" -frames:v 1 "$OUT/images/le-phare-affiche.png"
ffmpeg -y -v error -f lavfi -i "smptehdbars=size=640x360" -frames:v 1 "$OUT/images/le-phare-fond.png"

# Mise à jour proposée : plus récente que 1.3.2, installeur de plus de 5 Mo à signature OLE.
echo "1.4.0" > "$OUT/updates/version.txt"
{ printf '\320\317\021\340\241\261\032\341'; head -c 5300000 /dev/zero; } > "$OUT/updates/Soldefen.msi"

token() { od -An -N16 -tx1 /dev/urandom | tr -d ' \n'; }
NOW=$(date +%s)
DAY=86400
MARKERS='"markers": [{"type": "intro", "start": 500, "end": 1500}, {"type": "credits", "start": 4000, "end": 5000}]'
# The server's identifier is the one Prerolls.allowed accepts, so that the sequential preroll mode
# reads the preroll folder stand-in.
cat > "$OUT/library.json" <<EOF
{
  "server": {"name": "Salon (stand-in)", "machineIdentifier": "f7bf5d4316319edad8bc982ad828781958366abb", "token": "$(token)"},
  "account": {"id": 4242, "username": "demo", "title": "Démo", "email": "demo@example.org", "token": "$(token)"},
  "people": [
    {"name": "Jeanne Martin", "summary": "Jeanne Martin, née à Brest, joue au théâtre avant de tourner pour le cinéma."},
    {"name": "Paul Girard", "wikipedia": "Paul Girard est un acteur français connu pour ses rôles de marins."},
    {"name": "Ana Costa"}
  ],
  "sections": [
    {"title": "Films", "type": "movie", "items": [
      {"title": "Le Phare", "year": 2021, "guid": "plex://movie/5d7768ba96b655001fdc0001", "guids": ["imdb://tt0000001", "tmdb://100001"],
       "summary": "Une gardienne de phare reçoit chaque nuit un signal venu du large.", "tagline": "La lumière ne s'éteint jamais.",
       "contentRating": "Tous publics", "rating": 7.8, "audienceRating": 8.4,
       "genres": ["Drame", "Mystère"], "directors": ["Claire Roux"], "writers": ["Claire Roux", "Marc Le Du"],
       "cast": [{"name": "Jeanne Martin", "role": "Mara"}, {"name": "Paul Girard", "role": "Le capitaine"}],
       "thumb": "images/le-phare-affiche.png", "art": "images/le-phare-fond.png", "addedAt": $((NOW - DAY)),
       "versions": [{"file": "films/Le Phare (2021) - 1080p.mkv", "resolution": "1080"},
                    {"file": "films/Le Phare (2021) - 720p.mkv", "resolution": "720"}],
       "extras": [{"title": "Le Phare - Bande-annonce", "extraType": 1, "file": "extras/Le Phare - bande-annonce.mp4"}]},
      {"title": "La Dune", "year": 2019, "guid": "plex://movie/5d7768ba96b655001fdc0002", "guids": ["imdb://tt0000002"],
       "summary": "Deux sœurs traversent le désert à la recherche d'un puits oublié.",
       "contentRating": "12", "rating": 6.9, "genres": ["Aventure", "Drame"], "directors": ["Yanis Benali"],
       "cast": [{"name": "Ana Costa", "role": "Inès"}, {"name": "Jeanne Martin", "role": "Sarah"}],
       "addedAt": $((NOW - 3 * DAY)), "file": "films/La Dune (2019).mkv"}
    ]},
    {"title": "Séries", "type": "show", "items": [
      {"title": "Les Marées", "year": 2022, "guid": "plex://show/5d9c0874ffd9ef001e990001", "guids": ["tvdb://300001"],
       "summary": "Un village de pêcheurs vit au rythme des marées et de ses secrets.", "contentRating": "10",
       "rating": 8.1, "genres": ["Drame", "Comédie"], "theme": "shows/Les Marées/theme.m4a",
       "cast": [{"name": "Paul Girard", "role": "Yann"}, {"name": "Ana Costa", "role": "Lou"}],
       "seasons": [
         {"episodes": [
           {"title": "Grande marée", "summary": "Le coefficient bat un record.", "addedAt": $((NOW - 10 * DAY)), "file": "shows/Les Marées/Episode 1.mkv", $MARKERS},
           {"title": "Le chalutier", "addedAt": $((NOW - 10 * DAY)), "file": "shows/Les Marées/Episode 2.mkv", $MARKERS},
           {"title": "Brume", "addedAt": $((NOW - 10 * DAY)), "file": "shows/Les Marées/Episode 3.mkv", $MARKERS}
         ]},
         {"episodes": [
           {"title": "Retour au port", "addedAt": $((NOW - 2 * DAY)), "file": "shows/Les Marées/Episode 4.mkv", $MARKERS},
           {"title": "Morte-eau", "addedAt": $((NOW - 2 * DAY)), "file": "shows/Les Marées/Episode 5.mkv", $MARKERS}
         ]}
       ]}
    ]}
  ],
  "collections": [
    {"title": "Histoires de côte", "summary": "Les films du bord de mer.", "items": ["Le Phare", "La Dune"]}
  ],
  "prerolls": [
    {"title": "Bonus Soldefen", "file": "prerolls/Bonus Soldefen.mp4"}
  ]
}
EOF
echo "Échantillon prêt : $OUT/library.json"
