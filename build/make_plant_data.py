#!/usr/bin/env python3
# Makes the bundled plant data (src/main/assets/px0.sqlite, px0jpegs.zip) and the server stand-in's
# newer copies (stubs/server/data/files/). The files are made-up sample data, not the real database.
# Run once from anywhere; needs ImageMagick's convert (apt-get install imagemagick) for the JPEGs.
import os, sqlite3, subprocess, tempfile, zipfile

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
CONVERT = '/usr/bin/convert'

# taxon, common, family, nstatus, photoid, lifeform, credit, rarity, colour of the photo's disc
PLANTS = [
    ('Eschscholzia californica', 'California poppy', 'PAPAVERACEAE', 1, '0000_0000-0001-0001', 'perennial herb', '05 Jane Doe', 'common', 'orange'),
    ('Quercus agrifolia', 'Coast live oak', 'FAGACEAE', 1, '0000_0000-0001-0002', 'tree', '98 John Smith', 'common', 'darkgreen'),
    ('Sequoia sempervirens', 'Coast redwood', 'CUPRESSACEAE', 2, '0000_0000-0001-0003', 'tree', '12 Ana Ruiz', 'uncommon', 'sienna'),
    ('Arctostaphylos pallida', 'Pallid manzanita', 'ERICACEAE', 1, '0000_0000-0001-0004', 'shrub', '08 Lee Park', 'rare', 'firebrick'),
    ('Baccharis pilularis', 'Coyote brush', 'ASTERACEAE', 3, '0000_0000-0001-0005', 'shrub', '15 Jane Doe', 'common', 'olive'),
    ('Foeniculum vulgare', 'Sweet fennel', 'APIACEAE', 5, '0000_0000-0001-0006', 'perennial herb', '03 Sam Green', 'common', 'yellowgreen'),
    ('Taraxacum officinale', 'Common dandelion', 'ASTERACEAE', 4, '0000_0000-0001-0007', 'perennial herb', '10 Ana Ruiz', 'common', 'gold'),
    ('Cortaderia selloana', 'Pampas grass', 'POACEAE', 5, '0000_0000-0001-0008', 'perennial grass', '11 Lee Park', 'common', 'wheat'),
    ('Lupinus arboreus', 'Yellow bush lupine', 'FABACEAE', 3, '0000_0000-0001-0009', 'shrub', '07 Sam Green', 'uncommon', 'yellow'),
    ('Salvia mellifera', 'Black sage', 'LAMIACEAE', 0, '0000_0000-0001-0010', 'shrub', '09 John Smith', 'common', 'slateblue'),
    ('Navarretia squarrosa', 'NULL', 'POLEMONIACEAE', 1, '0000_0000-0001-0014', 'annual herb', '14 Jane Doe', 'uncommon', 'mediumpurple'),
    ('Lepechinia calycina', 'Pitcher sage', 'LAMIACEAE', 2, 'NULL', 'shrub', '', 'uncommon', None),
]
# Only on the server: its newer database adds these, and its zip holds their photos.
SERVER_ONLY = [
    ('Ceanothus thyrsiflorus', 'Blueblossom', 'RHAMNACEAE', 1, '0000_0000-0001-0011', 'shrub', '16 Ana Ruiz', 'common', 'royalblue'),
    ('Hedera helix', 'English ivy', 'ARALIACEAE', 5, '0000_0000-0001-0012', 'vine', '06 Sam Green', 'common', 'forestgreen'),
    ('Heteromeles arbutifolia', 'Toyon', 'ROSACEAE', 1, '0000_0000-0001-0013', 'shrub', '13 Lee Park', 'common', 'crimson'),
]


def write_db(path, plants):
    if os.path.exists(path):
        os.remove(path)
    db = sqlite3.connect(path)
    db.execute('CREATE TABLE plist (taxon TEXT, common TEXT, family TEXT, nstatus INTEGER, photoid TEXT, '
               'lifeform TEXT, credit TEXT, rarity TEXT)')
    db.executemany('INSERT INTO plist VALUES (?, ?, ?, ?, ?, ?, ?, ?)', [p[:8] for p in plants])
    db.commit()
    db.close()


def jpeg(colour):
    # 64x48: a disc of the plant's colour on a light background.
    with tempfile.TemporaryDirectory() as tmp:
        out = os.path.join(tmp, 'p.jpg')
        subprocess.run([CONVERT, '-size', '64x48', 'xc:ivory', '-fill', colour, '-draw', 'circle 32,24 32,6',
                        '-strip', '-quality', '85', out], check=True)
        with open(out, 'rb') as f:
            return f.read()


def write_zip(path, plants):
    with zipfile.ZipFile(path, 'w', zipfile.ZIP_DEFLATED) as z:
        for p in plants:
            if p[4] != 'NULL':
                z.writestr(zipfile.ZipInfo('px0jpegs/%s.jpg' % p[4], (2020, 1, 1, 0, 0, 0)), jpeg(p[8]),
                           zipfile.ZIP_DEFLATED)


for folder, plants in (('src/main/assets', PLANTS), ('stubs/server/data/files', PLANTS + SERVER_ONLY)):
    folder = os.path.join(ROOT, folder)
    os.makedirs(folder, exist_ok=True)
    write_db(os.path.join(folder, 'px0.sqlite'), plants)
    write_zip(os.path.join(folder, 'px0jpegs.zip'), plants)
